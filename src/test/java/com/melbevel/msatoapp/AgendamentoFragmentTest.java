/*
 * Robolectric tests of the schedules screen, logged in to App.CENTRAL, that check both the list as
 * drawn and what the app sends, read from the central's log. Each sending test first records the
 * log's length as a mark, so waitForLog and substring see only text written after the action.
 * agenda and apaga put a schedule on a chosen line and remove it by sending commands straight
 * through ScreenConf. Most tests that create a schedule remove it at the end, so that later tests
 * find the same lines. menu opens the drawer, agendamentos waits until the list shows a name, and
 * linha climbs from a text to its row.
 */
package com.melbevel.msatoapp;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.melbevel.App;
import com.melbevel.init.R;
import com.melbevel.utils.DatabaseHandler;
import com.melbevel.utils.ScreenConf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AgendamentoFragmentTest {

    @Test
    public void listShowsEachScheduleWithItsWeekDaysAndState() throws Exception {
        // Despertar and Fim de semana are schedules the central already holds, not ones the test
        // creates.
        ListView lista = agendamentos(App.login(), "Despertar");
        View despertar = linha(lista, "Despertar");
        // The expected text keeps the leading comma the row shows before the first day.
        assertEquals(",Seg,Ter,Qua,Qui,Sex", texto(despertar, R.id.dias_da_semana));
        assertEquals("07:00:00", texto(despertar, R.id.time));
        assertTrue(((ToggleButton) despertar.findViewById(R.id.is_ativo)).isChecked());
        View fimDeSemana = linha(lista, "Fim de semana");
        assertEquals(",Dom,Sab", texto(fimDeSemana, R.id.dias_da_semana));
        assertFalse(((ToggleButton) fimDeSemana.findViewById(R.id.is_ativo)).isChecked());
    }

    @Test
    public void fabCreatesAScheduleOnAFreeLine() throws Exception {
        HomeActivity home = App.login();
        agendamentos(home, "Despertar");
        home.findViewById(R.id.fab).performClick();
        // The fab opens a dialog whose first item leads to the empty editor used below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        App.idle();
        ((EditText) home.findViewById(R.id.nome_edit_text)).setText("tsched novo");
        ViewGroup dias = (ViewGroup) home.findViewById(R.id.button_layout);
        // Taps the day buttons at child positions 1 and 5; the assertions below expect them to
        // show as Seg and Sex and to be sent as agend_diasemana 34.
        dias.getChildAt(1).performClick();
        dias.getChildAt(5).performClick();
        App.click(home, "Alterar");
        App.checkItems("Jantar");
        int mark = App.log(App.CENTRAL).length();
        App.click(home, "Salvar");
        App.waitForLog(App.CENTRAL, mark, "\"agend_nome\":\"tsched novo\"");
        String enviado = App.log(App.CENTRAL).substring(mark);
        assertTrue(enviado, enviado.contains("\"agend_diasemana\":\"34\"") && enviado.contains("\"agend_cenario\":\"Jantar\""));
        assertEquals(",Seg,Sex", texto(linha(agendamentos(home, "tsched novo"), "tsched novo"), R.id.dias_da_semana));
        // Pulls the line the central was given out of agend_linha, dropping one leading zero, e.g.
        // "agend_linha":"07" gives 7; (?s) lets .* run across the log's newlines. That line is
        // then removed.
        apaga(home, enviado.replaceAll("(?s).*\"agend_linha\":\"0?(\\d+)\".*", "$1"));
    }

    @Test
    public void rowOpensTheEditorAndSavesOnTheSameLine() throws Exception {
        HomeActivity home = App.login();
        agenda(home, 27, "tsched editar");
        abre(agendamentos(home, "tsched editar"), "tsched editar");
        EditText nome = (EditText) home.findViewById(R.id.nome_edit_text);
        assertEquals("tsched editar", nome.getText().toString());
        assertEquals("Cenário Jantar Selecionado", ((TextView) home.findViewById(R.id.cenario_spinner)).getText().toString());
        nome.setText("tsched editado");
        ScreenConf sc = (ScreenConf) home.getApplication();
        // In demonstration mode the save is refused with a toast and the editor stays open; the
        // mode is turned off again before the real save.
        sc.setDemonstrationMode(true);
        App.click(home, "Salvar");
        assertEquals("Não é possivel salvar em modo de demonstração", ShadowToast.getTextOfLatestToast());
        assertTrue(nome.isAttachedToWindow()); // the editor stays open
        sc.setDemonstrationMode(false);
        int mark = App.log(App.CENTRAL).length();
        App.click(home, "Salvar");
        App.waitForLog(App.CENTRAL, mark, "\"agend_nome\":\"tsched editado\"");
        // An edited schedule is sent on its original line, not on a new free one.
        assertTrue(App.log(App.CENTRAL).substring(mark).contains("\"agend_linha\":\"27\""));
        agendamentos(home, "tsched editado");
        apaga(home, "27");
    }

    @Test
    public void swipeDeletesTheSchedule() throws Exception {
        HomeActivity home = App.login();
        agenda(home, 28, "tsched apagar");
        int mark = App.log(App.CENTRAL).length();
        // Item 0 of the swipe menu deletes the row; the central logs the removal as a TCP command.
        App.swipeMenu(agendamentos(home, "tsched apagar"), "tsched apagar", 0);
        App.waitForLog(App.CENTRAL, mark, "TCP [removeschedule:28]");
        ListView lista = agendamentos(home, "Despertar");
        // waitFor treats Boolean.FALSE as not ready, so this loops until the row is gone.
        App.waitFor(() -> App.find(lista, "tsched apagar") == null);
    }

    @Test
    public void toggleSwitchesTheScheduleOff() throws Exception {
        HomeActivity home = App.login();
        agenda(home, 25, "tsched alternar");
        int mark = App.log(App.CENTRAL).length();
        // Tapping the toggle of an active schedule resends the whole schedule with agend_ativo 0.
        linha(agendamentos(home, "tsched alternar"), "tsched alternar").findViewById(R.id.is_ativo).performClick();
        App.waitForLog(App.CENTRAL, mark, "\"agend_nome\":\"tsched alternar\"");
        assertTrue(App.log(App.CENTRAL).substring(mark).contains("\"agend_ativo\":\"0\""));
        ListView lista = agendamentos(home, "tsched alternar");
        assertFalse(((ToggleButton) linha(lista, "tsched alternar").findViewById(R.id.is_ativo)).isChecked());
        apaga(home, "25");
    }

    @Test
    public void twoScenesNeedACentralAbove103() throws Exception {
        HomeActivity home = App.login();
        ScreenConf sc = (ScreenConf) home.getApplication();
        // At version 103 the editor refuses two scenes with a warning; at 104 the same save goes
        // out with the scenes joined by a semicolon.
        sc.setVersion(home, "103", App.CENTRAL);
        agenda(home, 26, "tsched duplo");
        abre(agendamentos(home, "tsched duplo"), "tsched duplo");
        App.click(home, "Alterar");
        // Tapping Jantar again would uncheck it, so only the new scene is tapped.
        App.checkItems("Cinema"); // Jantar is already picked
        App.click(home, "Salvar");
        AlertDialog aviso = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(aviso).getMessage().toString().startsWith("A versão da sua central está desatualizada"));
        aviso.dismiss();
        sc.setVersion(home, "104", App.CENTRAL);
        int mark = App.log(App.CENTRAL).length();
        App.click(home, "Salvar");
        App.waitForLog(App.CENTRAL, mark, "\"agend_cenario\":\"Jantar;Cinema\"");
        apaga(home, "26");
    }

    @Test
    public void editorListsANicknameThatStartsLikeAnotherModule() throws Exception {
        HomeActivity home = App.login();
        ((ScreenConf) home.getApplication()).setServerip(App.central("ws-agendamento.php", "{}",
                "ws-cenarios.php", "[\"individual.1.RELAY_1_3-OFF\"]", "ws-apelido.php", "{\"rl3\":\"RGB Cozinha\"}"));
        menu(home, "Agendamentos");
        App.waitFor(() -> ((ListView) home.findViewById(R.id.Schedule_layout)).getAdapter());
        home.findViewById(R.id.fab).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        App.idle();
        App.click(home, "Alterar");
        // The scene item must be listed under the nickname from ws-apelido.php followed by -OFF.
        App.checkItems("RGB Cozinha -OFF");
        assertTrue(((TextView) home.findViewById(R.id.cenario_spinner)).getText().toString().startsWith("Cenário "));
    }

    @Test
    public void centralThatDoesNotAnswerLeavesAnEmptyList() throws Exception {
        HomeActivity home = App.login();
        App.parseRetriesAtOnce();
        // Clears cloud_disabled for this test; the Firebase test below sets it to 0 instead.
        new DatabaseHandler(home).getWritableDatabase().execSQL("UPDATE login SET cloud_disabled = NULL");
        ((ScreenConf) home.getApplication()).setServerip("127.0.0.9");
        menu(home, "Agendamentos");
        ListView lista = (ListView) home.findViewById(R.id.Schedule_layout);
        // The callable gives null until the adapter is set and then its count; a count of 0 still
        // ends the wait, since only null and Boolean.FALSE count as not ready.
        assertEquals(0, (int) App.waitFor(() -> lista.getAdapter() == null ? null : lista.getAdapter().getCount()));
        // Its free lines are unknown: no schedule can be added there
        home.findViewById(R.id.fab).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Não foi possivel recuperar os dados do agendamento", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingWhileTheSchedulesLoadEndsTheWait() throws Exception {
        App.parseRetriesAtOnce();
        // Passes the page the schedules screen asks for, which leaveWhileLoading waits to receive.
        leaveWhileLoading("Agendamentos", "/ws-agendamento.php");
    }

    @Test
    public void demoListsTheBuiltInSchedules() throws Exception {
        agendamentos(App.demo(), "Fim do trabalho");
    }

    @Test
    public void cloudCentralThatDoesNotAnswerIsReadAndCommandedThroughFirebase() throws Exception {
        HomeActivity home = App.login();
        ScreenConf sc = (ScreenConf) home.getApplication();
        new DatabaseHandler(home).getWritableDatabase().execSQL("UPDATE login SET cloud_disabled = 0");
        sc.setServerip("127.0.0.9");
        sc.sm[0].close();
        String central = "https://firebase-app.example/Central/02:00:00:00:00:01/";
        String[][] campos = {{"agend_linha", "5"}, {"agend_nome", "tsched nuvem"}, {"agend_time", "06:00:00"},
                {"agend_diasemana", "2"}, {"agend_cenario", "Jantar"}, {"agend_ativo", "1"}};
        // Writes each field under Schedules/05; the key is zero-padded while agend_linha holds 5.
        for (String[] campo : campos)
            FirebaseDatabase.getInstance().getReferenceFromUrl(central + "Schedules/05/" + campo[0]).setValue(campo[1]);
        AtomicReference<Object> pedidos = new AtomicReference<>();
        // Keeps the latest value of CommandRequest, so the wait below sees the delete command and
        // its token once the app writes them.
        FirebaseDatabase.getInstance().getReferenceFromUrl(central + "CommandRequest").addValueEventListener(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) { pedidos.set(snapshot.getValue()); }
            public void onCancelled(DatabaseError error) { }
        });
        App.swipeMenu(agendamentos(home, "tsched nuvem"), "tsched nuvem", 0);
        App.waitFor(() -> String.valueOf(pedidos.get()).contains("comando=[removeschedule:5]"));
        assertTrue(String.valueOf(pedidos.get()).contains("token=tok-0001"));
    }

    /** Sends a schedule for Jantar on the given line, as the editor saves it. */
    private static void agenda(HomeActivity home, int linha, String nome) throws Exception {
        // Waiting for the name in the log confirms the central has the schedule before the test
        // goes on to read it.
        int mark = App.log(App.CENTRAL).length();
        ((ScreenConf) home.getApplication()).sendToMelbeVelSocketCentral("[SCHEDULE:{\"agend_linha\":\"" + linha
                + "\",\"agend_time\":\"09:15:00\",\"agend_diasemana\":\"2\",\"agend_cenario\":\"Jantar\",\"agend_ativo\":\"1\",\"agend_nome\":\""
                + nome + "\",\"agend_notificar\":\"1\"}]", 0, false);
        App.waitForLog(App.CENTRAL, mark, nome);
    }

    private static void apaga(HomeActivity home, String linha) throws Exception {
        int mark = App.log(App.CENTRAL).length();
        ((ScreenConf) home.getApplication()).sendToMelbeVelSocketCentral("[removeschedule:" + linha + "]", 0, false);
        // Waiting for the logged command keeps the next test from starting before the line is
        // removed.
        App.waitForLog(App.CENTRAL, mark, "[removeschedule:" + linha + "]");
    }

    /** Opens the schedules screen from the drawer and waits until its list shows nome. */
    private static ListView agendamentos(HomeActivity home, String nome) throws Exception {
        menu(home, "Agendamentos");
        ListView lista = (ListView) home.findViewById(R.id.Schedule_layout);
        // Opening the drawer may not show the list at once, so this polls until the name is found.
        App.waitFor(() -> App.find(lista, nome));
        return lista;
    }

    private static View linha(ListView lista, String nome) {
        View linha = App.find(lista, nome);
        while (linha.getParent() != lista) linha = (View) linha.getParent();
        return linha;
    }

    private static void abre(ListView lista, String nome) {
        View linha = linha(lista, nome);
        // Passes the row's own adapter position, as a real tap on it would.
        lista.performItemClick(linha, lista.getPositionForView(linha), 0);
        App.idle();
    }

    private static String texto(View linha, int id) {
        return ((TextView) linha.findViewById(id)).getText().toString();
    }

    /** Opens the drawer, scrolls it to the row titulo and taps it. */
    /** Opens screen tela on a central (a port 80 the test holds) too slow to answer page yet, goes to
     *  Localizações, then lets the request fail: the screen's wait ends. */
    static void leaveWhileLoading(String tela, String page) throws Exception {
        // Binds port 80 on its own loopback address with a backlog of 5 and accepts connections
        // but never answers them, so the screen's request hangs.
        try (ServerSocket lenta = new ServerSocket(80, 5, InetAddress.getByName("127.0.0.5"))) {
            HomeActivity home = App.home("127.0.0.5");
            menu(home, tela);
            Socket pedido;
            while (!new BufferedReader(new InputStreamReader((pedido = lenta.accept()).getInputStream())).readLine().contains(page)) pedido.close();
            menu(home, "Localizações");
            // Closing the server and the held connection makes the pending request fail after the
            // screen was left.
            lenta.close();
            pedido.close();
            // The latest dialog is the screen's wait, which must be dismissed once the request
            // fails.
            App.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        }
    }

    static void menu(HomeActivity home, String titulo) {
        home.findViewById(R.id.central_icon).performClick();
        RecyclerView drawer = (RecyclerView) home.findViewById(R.id.drawer_list);
        // Scrolls to the title's index in titulo plus one so that its row is bound and App.click
        // can find it; a title not in titulo gives -1 + 1 = 0, the top.
        drawer.scrollToPosition(Arrays.asList(((DrawerAdapter) drawer.getAdapter()).titulo).indexOf(titulo) + 1);
        App.idle();
        App.click(home, titulo);
    }
}
