/*
 * Drives the locations screen of HomeActivity under Robolectric and checks both the list rows and
 * the JSON the screen keeps in the app's private Location.txt. Each test logs in with App.login,
 * opens the screen through localizacoes, and works the editor by clicking its labelled controls.
 * The file holds one array of location objects for each central key. grava writes such a file
 * before a test, and arquivo reads the whole file back, so the assertions compare the stored text
 * with what the UI did. Tests on a second central call segundaCentral before grava, and the list
 * then shows that central's entries.
 */
package com.melbevel.msatoapp;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.melbevel.App;
import com.melbevel.init.R;
import com.melbevel.utils.DatabaseHandler;
import com.melbevel.utils.ScreenConf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationFragmentTest {

    @Test
    public void newLocationIsSavedWithItsHoursDaysAndScenes() throws Exception {
        HomeActivity home = App.login();
        localizacoes(home);
        App.click(home, "Nova localização");
        // Picks the first entry of the dialog opened by "Nova localização". App.idle is then
        // called before the editor's fields are looked up.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        App.idle();
        ((EditText) home.findViewById(R.id.nome_edit_text)).setText("Casa");
        App.click(home, "Intervalo de horário");
        TimePicker inicio = (TimePicker) home.findViewById(R.id.init_timer_picker);
        // Start 8:00 and end 18:30. The row prints minutes without zero padding, so it later reads
        // "de 8:0 às 18:30".
        inicio.setCurrentHour(8);
        inicio.setCurrentMinute(0);
        TimePicker fim = (TimePicker) home.findViewById(R.id.end_timer_picker);
        fim.setCurrentHour(18);
        fim.setCurrentMinute(30);
        App.click(home, "Dias da semana");
        ViewGroup dias = (ViewGroup) home.findViewById(R.id.button_layout);
        dias.getChildAt(0).performClick(); // every day starts picked
        // Unpicking the first and the last child leaves children 1 to 5. These are the five days
        // the row lists, in child order.
        dias.getChildAt(6).performClick();
        App.click(home, "Notificar");
        App.click(home, "Alterar");
        // The checked scenes are stored joined by ';' in the order they were checked, which gives
        // "Jantar;Cinema".
        App.checkItems("Jantar", "Cinema");
        App.click(home, "Salvar");
        // localizacoes runs inside the lambda, so each retry reopens the screen and reloads the
        // list. The two getParent calls climb from the matched view to the row that holds the
        // interval and days views.
        View linha = (View) App.waitFor(() -> App.find(localizacoes(home), "Casa")).getParent().getParent();
        assertEquals("de 8:0 às 18:30", ((TextView) linha.findViewById(R.id.interval)).getText().toString());
        // The expected text keeps the ", " that the row puts before the first day.
        assertEquals(", Seg, Ter, Qua, Qui, Sex", ((TextView) linha.findViewById(R.id.dias_da_semana)).getText().toString());
        // No file was written beforehand, so index 0 of the central's array is the location just
        // saved.
        JSONObject salvo = new JSONObject(arquivo(home)).getJSONArray(App.CENTRAL).getJSONObject(0);
        assertEquals("Jantar;Cinema", salvo.getString("location_cenarios"));
        // Both flags must be set: notify, because "Notificar" was clicked, and active.
        assertTrue(salvo.getBoolean("location_notificar") && salvo.getBoolean("location_ativo"));
    }

    @Test
    public void rowOpensTheEditorAndSavesInPlaceOnASecondCentral() throws Exception {
        HomeActivity home = App.login();
        segundaCentral(home);
        grava(home, App.CENTRAL2);
        // grava stored Trabalho with start "9:0" and scene "Sair". The editor must show hour 9 and
        // the scene label built from "Sair".
        abre(localizacoes(home), "Trabalho");
        EditText nome = (EditText) home.findViewById(R.id.nome_edit_text);
        assertEquals("Trabalho", nome.getText().toString());
        assertEquals(9, (int) ((TimePicker) home.findViewById(R.id.init_timer_picker)).getCurrentHour());
        assertEquals("Cenário Sair Selecionado", ((TextView) home.findViewById(R.id.cenario_spinner)).getText().toString());
        nome.setText("Escritório");
        App.click(home, "Salvar");
        App.waitFor(() -> App.find(localizacoes(home), "Escritório"));
        JSONObject salvo = new JSONObject(arquivo(home));
        // The array still has two entries and the first one carries the new name. The edit
        // replaced the location in place rather than appending a copy.
        assertEquals(2, salvo.getJSONArray(App.CENTRAL2).length());
        assertEquals("Escritório", salvo.getJSONArray(App.CENTRAL2).getJSONObject(0).getString("location_nome"));
    }

    @Test
    public void toggleAndSwipeRewriteTheLocationsFile() throws Exception {
        HomeActivity home = App.login();
        segundaCentral(home);
        grava(home, App.CENTRAL2);
        ListView lista = localizacoes(home);
        View linha = (View) App.find(lista, "Trabalho").getParent().getParent();
        ((ToggleButton) linha.findViewById(R.id.is_ativo)).performClick();
        // grava stored this location as active. One click on its toggle must write false to the
        // file at once, with no save step.
        assertFalse(new JSONObject(arquivo(home)).getJSONArray(App.CENTRAL2).getJSONObject(0).getBoolean("location_ativo"));
        // The swipe-menu action at index 0 on the Praia row removes it. The wait on Trabalho lets
        // the list reload before the array length is checked.
        App.swipeMenu(lista, "Praia", 0);
        App.waitFor(() -> App.find(localizacoes(home), "Trabalho"));
        assertEquals(1, new JSONObject(arquivo(home)).getJSONArray(App.CENTRAL2).length());
    }

    @Test
    public void saveNeedsACentralAbove103() throws Exception {
        HomeActivity home = App.login();
        ((ScreenConf) home.getApplication()).setVersion(home, "103", App.CENTRAL);
        grava(home, App.CENTRAL);
        // The file is captured before the editor opens, so any write made by the refused save
        // would show up as a difference.
        String antes = arquivo(home);
        abre(localizacoes(home), "Trabalho");
        App.click(home, "Salvar");
        AlertDialog aviso = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(aviso).getMessage().toString().startsWith("A versão da sua central está desatualizada"));
        assertEquals(antes, arquivo(home));
    }

    @Test
    public void centralThatDoesNotAnswerGivesTheEditorTheFixedScenes() throws Exception {
        HomeActivity home = App.login();
        App.parseRetriesAtOnce();
        ((ScreenConf) home.getApplication()).setServerip("127.0.0.9");
        localizacoes(home);
        App.click(home, "Nova localização");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        App.idle();
        ((EditText) home.findViewById(R.id.nome_edit_text)).setText("Longe");
        App.click(home, "Alterar");
        // "Festa" is one of the fixed scenes the editor offers when the central gives no answer.
        App.checkItems("Festa");
        App.click(home, "Salvar");
        assertEquals("Festa", new JSONObject(arquivo(home)).getJSONArray("127.0.0.9").getJSONObject(0).getString("location_cenarios"));
    }

    /** Adds the second stand-in as a central with its settings; the first central then has no locations. */
    private static void segundaCentral(HomeActivity home) {
        ScreenConf sc = (ScreenConf) home.getApplication();
        new DatabaseHandler(home).addUser("Morador Modelo", "", "morador", "7", "", "", App.CENTRAL2, "Central Dois");
        // "105" is above the version that saveNeedsACentralAbove103 rejects, so edits on this
        // central can be saved.
        sc.setVersion(home, "105", App.CENTRAL2);
        sc.setCentralLocation(home, "-23.5,-46.6", App.CENTRAL2);
        sc.setCentrais(-1);
    }

    /** Two locations of the central, as the editor saves them. */
    private static void grava(HomeActivity home, String central) throws Exception {
        // Mode 0 is Context.MODE_PRIVATE, which replaces any Location.txt that is already there.
        FileOutputStream out = home.openFileOutput("Location.txt", 0);
        // Each object repeats the central key in location_ip. Praia has no location_inicio or
        // location_fim, so the list is shown a location that has no time range.
        out.write(("{\"" + central + "\":[{\"location_nome\":\"Trabalho\",\"location_inicio\":\"9:0\",\"location_fim\":\"17:0\","
                + "\"location_diasDaSemana\":62,\"location_ativo\":true,\"location_notificar\":false,\"location_cenarios\":\"Sair\",\"location_ip\":\"" + central + "\"},"
                + "{\"location_nome\":\"Praia\",\"location_diasDaSemana\":127,\"location_ativo\":true,\"location_notificar\":true,"
                + "\"location_cenarios\":\"Festa\",\"location_ip\":\"" + central + "\"}]}").getBytes());
        out.close();
    }

    private static void abre(ListView lista, String nome) {
        // App.find can return a view nested inside a row. The loop climbs until the view is a
        // direct child of the list, since getPositionForView and performItemClick need the row
        // itself.
        View linha = App.find(lista, nome);
        while (linha.getParent() != lista) linha = (View) linha.getParent();
        lista.performItemClick(linha, lista.getPositionForView(linha), 0);
        App.idle();
    }

    private static ListView localizacoes(HomeActivity home) throws Exception {
        // Reuses the menu helper of AgendamentoFragmentTest to open the entry. The list is looked
        // up again on every call, so callers always get the current screen's list.
        AgendamentoFragmentTest.menu(home, "Localizações");
        return (ListView) home.findViewById(R.id.location_layout);
    }

    private static String arquivo(HomeActivity home) throws Exception {
        FileInputStream in = home.openFileInput("Location.txt");
        // The buffer is sized with available() and filled by one read. This relies on the small
        // local file arriving whole, and the bytes are decoded with the default charset.
        byte[] b = new byte[in.available()];
        in.read(b);
        in.close();
        return new String(b);
    }
}
