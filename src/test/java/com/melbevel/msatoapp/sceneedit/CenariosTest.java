/*
 * Robolectric tests of the scenes list and the scene editor ("Novo cenário"). The editor has one
 * page per module type (dimmer, relay, RGB), and a module's row is configured through dialogs.
 * "Finalizar" leaves a page, and "Salvar cenário" sends the scene to the central as an HTTP PUT.
 * The list tests tap, swipe and long-press rows and check the commands in the central's log. Other
 * tests replace the central through setServerip with App.central or a silent address, to check
 * nicknames, error pages and replies that come after the page is left.
 */
package com.melbevel.msatoapp.sceneedit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import com.melbevel.App;
import com.melbevel.init.R;
import com.melbevel.msatoapp.HomeActivity;
import com.melbevel.utils.ScreenConf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CenariosTest {

    /**
     * One name per test class, used both in the PUT check and to find the saved row.
     */
    private static final String NOME = "Teste tscene";

    @Test
    public void newSceneIsSavedListedRunAndOpenedForEditing() throws Exception {
        HomeActivity home = App.login();
        App.click(home, "Cenários");
        App.click(home, "Novo cenário");

        home.findViewById(R.id.novo_cenario_dimmer_bt).performClick();
        editRow(home, "Lustre");
        tap(dialog(), "Definir nível");
        SeekBar nivel = (SeekBar) dialog().findViewById(R.id.dialog_dimmer_value_sb);
        nivel.setProgress(40);
        // setProgress alone does not end a drag, so the listener's stop callback is called
        // directly to commit the level.
        shadowOf(nivel).getOnSeekBarChangeListener().onStopTrackingTouch(nivel);
        ok();
        App.click(home, "Finalizar");

        home.findViewById(R.id.novo_cenario_relay_bt).performClick();
        editRow(home, "Spots");
        // A relay is set by the dialog's first list item.
        shadowOf(dialog()).clickOnItem(0);
        ok();
        App.click(home, "Finalizar");

        home.findViewById(R.id.novo_cenario_rgb_bt).performClick();
        editRow(home, "Fita Quarto");
        tap(dialog(), "Ligar");
        ((EditText) dialog().findViewById(R.id.dialog_rgb_config_colour_edit_text)).setText("ff0080");
        ok();
        App.click(home, "Finalizar");

        ((EditText) home.findViewById(R.id.fragment_novo_cenario_name_edittxt)).setText(NOME);
        int mark = App.log(App.CENTRAL).length();
        App.click(home, "Salvar cenário");
        // The scene is stored as NOME plus ".cen".
        App.waitForLog(App.CENTRAL, mark, "HTTP PUT /ws-cenas.php {\"name\":\"" + NOME + ".cen\"");
        String put = App.log(App.CENTRAL).substring(mark);
        assertTrue(put, put.contains("[REDIRECT TO: 127.0.0.2; [GROUP: TYPE DIMMER; CANAL 1; VALUE 40]]"));
        assertTrue(put, put.contains("[REDIRECT TO: 127.0.0.2; [GROUP: TYPE RELAY; CANAL 1; VALUE ON]]"));
        // The "\\n" matches an escaped newline in the JSON body, so the RGB module must produce
        // SETALL followed by ON as two lines.
        assertTrue(put, put.contains("[REDIRECT TO: 127.0.0.2; [SEND: TO RGB1; ACTION SETALL; VALUE 255-0-128]]\\n[REDIRECT TO: 127.0.0.2; [SEND: TO RGB1; ACTION ON]]"));

        ListView lista = cenarios(home, NOME);
        mark = App.log(App.CENTRAL).length();
        View linha = linha(lista, NOME);
        // Tapping the row runs the scene: the central must receive NOME in braces.
        lista.performItemClick(linha, lista.getPositionForView(linha), 0);
        App.waitForLog(App.CENTRAL, mark, "TCP {" + NOME + "}");

        // The swipe menu's first action opens the saved scene in the editor, with each module
        // still ticked and the colour kept.
        App.swipeMenu(lista, NOME, 0);
        EditText nome = App.waitFor(() -> (EditText) home.findViewById(R.id.fragment_novo_cenario_name_edittxt));
        assertEquals(NOME, nome.getText().toString());
        home.findViewById(R.id.novo_cenario_dimmer_bt).performClick();
        assertTrue(marcado(home, "Lustre"));
        App.click(home, "Finalizar");
        home.findViewById(R.id.novo_cenario_relay_bt).performClick();
        assertTrue(marcado(home, "Spots"));
        App.click(home, "Finalizar");
        home.findViewById(R.id.novo_cenario_rgb_bt).performClick();
        assertTrue(marcado(home, "Fita Quarto"));
        editRow(home, "Fita Quarto");
        assertEquals("ff0080", ((EditText) dialog().findViewById(R.id.dialog_rgb_config_colour_edit_text)).getText().toString());
    }

    @Test
    public void scrolledEditorRowsShowTheirOwnModuleAndLeaveWithTheirPages() throws Exception {
        HomeActivity home = App.login();
        App.click(home, "Cenários");
        App.click(home, "Novo cenário");
        int[] botoes = {R.id.novo_cenario_dimmer_bt, R.id.novo_cenario_relay_bt};
        String[][] modulos = {{"Lustre", "Leitura"}, {"Spots", "Luz Garagem"}};
        for (int p = 0; p < 2; p++) {
            home.findViewById(botoes[p]).performClick();
            editRow(home, modulos[p][0]);
            // A dimmer is turned on through its "Ligar" button, a relay through the dialog's first
            // item.
            if (p == 0) tap(dialog(), "Ligar");
            else shadowOf(dialog()).clickOnItem(0);
            ok();
            ListView lista = (ListView) home.findViewById(R.id.cenario_dimmer_list_view);
            LinearLayout.LayoutParams tamanho = (LinearLayout.LayoutParams) lista.getLayoutParams();
            tamanho.weight = 0;
            // The list is sized to two rows, so scrolling makes it reuse those row views for other
            // modules. The checks then show that a reused row does not keep the ticked state of
            // "Lustre" or "Spots".
            tamanho.height = lista.getChildAt(0).getHeight() * 2; // room for two rows: the others reuse them
            lista.requestLayout();
            App.idle();
            lista.setSelection(lista.getCount() - 1);
            App.idle();
            assertFalse(marcado(home, modulos[p][1]));
            lista.setSelection(0);
            App.idle();
            assertTrue(marcado(home, modulos[p][0]));
            App.click(home, "Finalizar");
            for (Fragment f : home.getSupportFragmentManager().getFragments())
                assertFalse(f.toString(), f instanceof CenarioDimmerFragment);
        }
    }

    @Test
    public void individualScenesShowNicknamesAndRunByTheirOwnName() throws Exception {
        HomeActivity home = App.login();
        ListView lista = cenarios(home, "Lustre -ON");
        assertTrue(indice(lista, "Campainha -OFF") >= 0);
        assertTrue(indice(lista, "Portão Social") >= 0);
        int mark = App.log(App.CENTRAL).length();
        View linha = linha(lista, "Lustre -ON");
        lista.performItemClick(linha, lista.getPositionForView(linha), 0);
        // The row shows the nickname, but tapping it sends the scene's own name.
        App.waitForLog(App.CENTRAL, mark, "TCP {individual.1.DIMMER_1_1-ON}");
    }

    @Test
    public void longPressAddsTheSceneToAnAmbient() throws Exception {
        HomeActivity home = App.login();
        ListView lista = cenarios(home, "Leitura");
        View linha = linha(lista, "Leitura");
        // The touch is placed at the row's vertical middle, 10 pixels from the left edge.
        float y = linha.getTop() + linha.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        int mark = App.log(App.CENTRAL).length();
        lista.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        // Two idles between press and release let the long-press handling run before the finger is
        // lifted.
        App.idle();
        App.idle();
        lista.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, y, 0));
        App.idle();
        // The dialog's second item picks an ambient; the toast confirms the scene was added to it.
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("Cenário adicionado ao ambiente!", ShadowToast.getTextOfLatestToast());
        home.findViewById(R.id.central_icon).performClick();
        App.click(home, "Cozinha");
        App.click(home, "Leitura");
        App.waitForLog(App.CENTRAL, mark, "TCP {Leitura}");
        // Gives any extra send time to reach the log before the count below.
        Thread.sleep(500);
        String enviado = App.log(App.CENTRAL).substring(mark);
        // The first and last occurrence are the same only when "TCP {Leitura}" appears exactly
        // once.
        assertEquals(enviado, enviado.indexOf("TCP {Leitura}"), enviado.lastIndexOf("TCP {Leitura}")); // sent once: the long press ran nothing
    }

    @Test
    public void aNicknameThatStartsLikeItsModuleIsListed() throws Exception {
        HomeActivity home = App.login();
        ((ScreenConf) home.getApplication()).setServerip(App.central("ws-cenarios.php", "[\"individual.1.RGB_1_1-ON\"]",
                "ws-apelido.php", "{\"rg1\":\"RGB Sala\"}"));
        cenarios(home, "RGB Sala -ON");
    }

    @Test
    public void editorPageOutlivesAnErrorPageAndAReplyAfterItIsLeft() throws Exception {
        HomeActivity home = App.login();
        ScreenConf sc = (ScreenConf) home.getApplication();
        App.click(home, "Cenários");
        App.click(home, "Novo cenário");
        // The module list request gets an HTML page instead of data.
        sc.setServerip(App.central("ws-moduloscadastrados.php", "<html>erro</html>"));
        home.findViewById(R.id.novo_cenario_dimmer_bt).performClick();
        ListView lista = App.waitFor(() -> (ListView) home.findViewById(R.id.cenario_dimmer_list_view));
        Thread.sleep(500);
        App.idle(); // the page came: the list stays empty
        // The bad reply must leave the list without an adapter and raise nothing.
        assertNull(lista.getAdapter());
        App.click(home, "Finalizar");
        sc.setServerip("127.0.0.9"); // answers nothing
        home.findViewById(R.id.novo_cenario_dimmer_bt).performClick();
        home.getSupportFragmentManager().executePendingTransactions();
        int lado = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        // Measuring the pager makes it create the page, which then asks the unanswering central.
        home.findViewById(R.id.pager).measure(lado, lado); // the page is made and asks the central
        App.find(home.getWindow().getDecorView(), "Finalizar").performClick();
        home.getSupportFragmentManager().executePendingTransactions(); // left before the error comes
        Thread.sleep(500);
        App.idle();
        // The editor must still be shown after the late failure, so the reply must not break the
        // screen it arrives on.
        assertNotNull(home.findViewById(R.id.fragment_novo_cenario_name_edittxt));
    }

    /** Opens the scenes screen from the drawer and waits until its list shows nome. */
    private static ListView cenarios(HomeActivity home, String nome) throws Exception {
        App.click(home, "Cenários");
        ListView lista = (ListView) home.findViewById(R.id.fragment_cenario_list);
        App.waitFor(() -> lista.getAdapter() != null && indice(lista, nome) >= 0);
        return lista;
    }

    private static int indice(ListView lista, String nome) {
        // Items are compared as strings by equals; -1 means absent.
        for (int i = 0; i < lista.getAdapter().getCount(); i++)
            if (nome.equals(lista.getAdapter().getItem(i))) return i;
        return -1;
    }

    /** Scrolls the row showing nome into view and returns it. */
    private static View linha(ListView lista, String nome) {
        int i = indice(lista, nome);
        lista.setSelection(i);
        App.idle();
        // Child views cover only visible rows, so the child index is the position minus the first
        // visible position.
        return lista.getChildAt(i - lista.getFirstVisiblePosition());
    }

    private static boolean marcado(HomeActivity home, String modulo) throws Exception {
        // App.find returns the view labelled modulo, which on these pages is the module's
        // CheckBox.
        return App.waitFor(() -> (CheckBox) App.find(home.findViewById(R.id.linear_fragment), modulo)).isChecked();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void tap(AlertDialog dialog, String text) {
        App.find(dialog.getWindow().getDecorView(), text).performClick();
        App.idle();
    }

    private static void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
    }

    /** Waits for the editor page's module row and taps its edit button. */
    private static void editRow(HomeActivity home, String modulo) throws Exception {
        View row = App.waitFor(() -> {
            View check = App.find(home.findViewById(R.id.linear_fragment), modulo);
            // The CheckBox's parent is the row that holds the edit button; null keeps waitFor
            // polling until the page has loaded.
            return check == null ? null : (View) check.getParent();
        });
        row.findViewById(R.id.row_dimmer_item_edit_button).performClick();
        App.idle();
    }
}
