/*
 * Robolectric tests of the drawer's settings rows and of OpcoesActivity. The helper linha opens
 * the drawer, expands "Configurar" when needed, and taps a row. ipEntry and adiciona drive the
 * "Adicionar MSHub" login dialog and follow the activities it starts. Tests check what reaches
 * each central's log, what is stored in the database, shared preferences and screenconf.txt, and
 * what the next screen shows. Several tests rebuild HomeActivity from an Intent, then query that
 * new instance rather than the old one.
 */
package com.melbevel.msatoapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melbevel.App;
import com.melbevel.init.R;
import com.melbevel.utils.DatabaseHandler;
import com.melbevel.utils.ScreenConf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void addedCentralShowsItsAmbientsAndScenesAndSurvivesARestart() throws Exception {
        HomeActivity home = App.login();
        // Drawer row count with a single central, compared after the restart below.
        int linhas = drawer(home).getAdapter().getItemCount();
        home = adiciona(home, App.CENTRAL2);
        ScreenConf sc = (ScreenConf) home.getApplication();
        // Index 1 is the added central; its version and location must be stored by the time
        // adiciona returns.
        assertEquals("105", sc.getVersion(home, 1));
        assertEquals("-23.5614,-46.6559", ScreenConf.getLocation(home, 1));

        linha(home, "Cenários");
        ListView cenas = (ListView) home.findViewById(R.id.fragment_cenario_list);
        // Returns the list index of the second item named "Jantar", and null while fewer than two
        // exist, so waitFor polls. Both centrals have a scene of that name, and the log check
        // below shows the second one belongs to the added central. The adapter null check covers
        // the moments before the list is set.
        int jantar = App.waitFor(() -> {
            int primeiro = -1;
            for (int i = 0; cenas.getAdapter() != null && i < cenas.getAdapter().getCount(); i++)
                if ("Jantar".equals(cenas.getAdapter().getItem(i))) {
                    if (primeiro != -1) return i;
                    primeiro = i;
                }
            return null;
        });
        int mark = App.log(App.CENTRAL2).length();
        // No row view is passed; the list's item click handling works from the position alone.
        cenas.performItemClick(null, jantar, 0);
        App.waitForLog(App.CENTRAL2, mark, "TCP {Jantar}");

        // A restart: the process keeps nothing, the new home screen reads the database and screenconf.txt
        sc.setData(null);
        sc.refreshServerIp();
        home = App.start(HomeActivity.class, new Intent(sc, HomeActivity.class));
        RecyclerView drawer = drawer(home);
        // The added central still adds four drawer rows after the restart, so they must have been
        // rebuilt from storage rather than kept in memory.
        assertEquals(linhas + 4, drawer.getAdapter().getItemCount());
        // findViewHolderForAdapterPosition returns null for a row that has not been laid out, so
        // the drawer is scrolled and idled before the click.
        drawer.scrollToPosition(5);
        App.idle();
        drawer.findViewHolderForAdapterPosition(5).itemView.performClick();
        App.idle();
        mark = App.log(App.CENTRAL2).length();
        App.click(home, "Cinema");
        App.waitForLog(App.CENTRAL2, mark, "TCP {Cinema}");
    }

    @Test
    public void addingAnUnreachableOrAKnownCentralSaysSo() throws Exception {
        HomeActivity home = App.login();
        Dialog d = ipEntry(home, "127.0.0.99");
        assertTrue(App.waitFor(() -> ((TextView) d.findViewById(R.id.login_errorMessage)).getText().toString().startsWith("Não foi possível conectar")));
        ((EditText) d.findViewById(R.id.login_ip)).setText(App.CENTRAL);
        // Resending with the already registered central must be refused with a toast.
        d.findViewById(R.id.btSend).performClick();
        assertEquals("Central já cadastrada! Por favor, escolha outra central", ShadowToast.getTextOfLatestToast());
        // Still only the original login row.
        assertEquals(1, new DatabaseHandler(home).getRowCount());
    }

    @Test
    public void sincronizarRewritesEveryCentralsProjectInTheStoredShape() throws Exception {
        HomeActivity home = adiciona(App.login(), App.CENTRAL2);
        // Old project shape: each central's IP maps to a list with one "Antiga" entry. It is
        // written both to screenconf.txt and to the in-memory data, so neither copy can hide the
        // rewrite.
        String velho = "{\"" + App.CENTRAL + "\":[{\"nome\":\"Antiga\"}],\"" + App.CENTRAL2 + "\":[{\"nome\":\"Antiga\"}]}";
        try (FileOutputStream out = home.openFileOutput("screenconf.txt", Context.MODE_PRIVATE)) {
            out.write(velho.getBytes());
        }
        ((ScreenConf) home.getApplication()).setData(new JSONObject(velho));
        linha(home, "Sincronizar");
        OpcoesActivity op = App.start(OpcoesActivity.class, shadowOf(home).getNextStartedActivity());
        // OpcoesActivity starts the next screen only after syncing, so waiting for that Intent
        // also waits for the sync.
        Intent volta = App.waitFor(() -> shadowOf(op).getNextStartedActivity());
        JSONObject salvo;
        try (FileInputStream in = home.openFileInput("screenconf.txt")) {
            // The "\\A" delimiter makes the whole file one token, so next() returns all of it.
            salvo = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
        // Exactly one key per central; the old keys are replaced, not added to.
        assertEquals(2, salvo.length());
        for (String ip : new String[]{App.CENTRAL, App.CENTRAL2})
            assertEquals("Sala de Estar", salvo.getJSONArray(ip).getJSONObject(0).getString("nome"));
        // The home screen started from the sync's Intent must show the new project and no trace of
        // the old one.
        home = App.start(HomeActivity.class, volta);
        assertTrue(App.find(drawer(home), "Sala de Estar") != null);
        assertTrue(App.find(drawer(home), "Antiga") == null);
    }

    @Test
    public void configurarRowsDoTheirJobs() throws Exception {
        HomeActivity home = App.login();
        int mark = App.log(App.CENTRAL).length();
        linha(home, "Baixar Imagens");
        App.waitForLog(App.CENTRAL, mark, "HTTP GET /centralicon/centralicon.png");

        for (String[] caixa : new String[][]{{"Vibrar", "vibratePref"}, {"Detectar inatividade", "DetectIdle"}}) {
            linha(home, caixa[0]);
            // The checkbox sits in the same row as the label that App.find returns.
            CheckBox marcado = (CheckBox) ((View) App.find(drawer(home), caixa[0]).getParent()).findViewById(R.id.drawer_checkbox);
            assertFalse(marcado.isChecked());
            // The default passed is true, so false here means the tap stored false rather than the
            // key being absent.
            assertFalse(home.getSharedPreferences("generalPrefs", Context.MODE_PRIVATE).getBoolean(caixa[1], true));
        }

        mark = App.log(App.CENTRAL).length();
        linha(home, "Atualizar Central");
        App.waitForLog(App.CENTRAL, mark, "TCP [UPDATE:EXECUTE]");

        linha(home, "Sobre");
        AlertDialog sobre = ShadowAlertDialog.getLatestAlertDialog();
        // Title and message are read through the Robolectric shadow of the AlertDialog.
        assertEquals(home.getString(R.string.app_name), shadowOf(sobre).getTitle().toString());
        assertEquals("Versão 1.0", shadowOf(sobre).getMessage().toString());

        linha(home, "Politica de Privacidade");
        Intent politica = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, politica.getAction());
        // The row opens the privacy policy string resource as a URI with ACTION_VIEW.
        assertEquals(home.getString(R.string.politica_privacidade), politica.getDataString());
    }

    @Test
    public void settingsScreenMadeAgainByTheSystemOpens() throws Exception {
        // No assertion: the test passes if setup and recreate raise nothing.
        Robolectric.buildActivity(OpcoesActivity.class).setup().recreate();
    }

    @Test
    public void logoutReturnsToTheLoginScreenWithTheDataCleared() throws Exception {
        HomeActivity home = App.login();
        linha(home, "Logout");
        // Logout must start LoginActivity, finish the home screen and leave no login rows.
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
        assertEquals(0, new DatabaseHandler(home).getRowCount());
    }

    @Test
    public void ipExternoTypedOnFirstUseIsSavedAsTyped() throws Exception {
        ScreenConf sc = (ScreenConf) RuntimeEnvironment.getApplication();
        // The PREFERENCIA extra opens OpcoesActivity straight on the "ipexterno" preference, whose
        // dialog fragment is tagged "IpExterno".
        OpcoesActivity op = App.start(OpcoesActivity.class, new Intent(sc, OpcoesActivity.class).putExtra(OpcoesListFragment.PREFERENCIA, "ipexterno"));
        AlertDialog d = (AlertDialog) ((DialogFragment) op.getSupportFragmentManager().findFragmentByTag("IpExterno")).getDialog();
        ((EditText) ((ViewGroup) ((ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0)).append("200.1.2.3");
        // The typed address is taken when the positive button is pressed; the idle lets the save
        // finish before the check.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        assertEquals("200.1.2.3", sc.getExternalIp());
    }

    private static RecyclerView drawer(HomeActivity home) {
        return (RecyclerView) home.findViewById(R.id.drawer_list);
    }

    // Opens the drawer, expands "Configurar" if the row is not among the last ones and taps the row
    private static void linha(HomeActivity home, String linha) {
        home.findViewById(R.id.central_icon).performClick();
        RecyclerView drawer = drawer(home);
        // Scrolling to the last row lays out the bottom of the drawer so App.find can see the rows
        // there.
        drawer.scrollToPosition(drawer.getAdapter().getItemCount() - 1);
        App.idle();
        // The row is not visible yet, so "Configurar" is expanded and the drawer scrolled to its
        // end again before the tap.
        if (App.find(drawer, linha) == null) {
            App.click(home, "Configurar");
            drawer.scrollToPosition(drawer.getAdapter().getItemCount() - 1);
            App.idle();
        }
        App.click(home, linha);
    }

    // "Adicionar MSHub": the settings screen's login dialog, filled with the stand-in's user and sent
    private static Dialog ipEntry(HomeActivity home, String ip) {
        linha(home, "Adicionar MSHub");
        OpcoesActivity op = App.start(OpcoesActivity.class, shadowOf(home).getNextStartedActivity());
        // The login dialog is reached through its fragment's tag, "Nothing".
        Dialog d = ((DialogFragment) op.getSupportFragmentManager().findFragmentByTag("Nothing")).getDialog();
        ((EditText) d.findViewById(R.id.login_ip)).setText(ip);
        ((EditText) d.findViewById(R.id.login_username)).setText("morador");
        ((EditText) d.findViewById(R.id.login_password)).setText("casa1234");
        // Sends and idles; the dialog is returned so callers can read its error text or find the
        // activity that owns it.
        d.findViewById(R.id.btSend).performClick();
        App.idle();
        return d;
    }

    // Adds the central at ip and returns the home screen the settings screen opens
    private static HomeActivity adiciona(HomeActivity home, String ip) throws Exception {
        Dialog d = ipEntry(home, ip);
        // The dialog's owner is the OpcoesActivity that ipEntry started; after a successful add it
        // starts the next home screen.
        OpcoesActivity op = (OpcoesActivity) d.getOwnerActivity();
        return App.start(HomeActivity.class, App.waitFor(() -> shadowOf(op).getNextStartedActivity()));
    }
}
