/*
 * Robolectric tests of the sensors screen. They log in, open the screen from the drawer, and read
 * each row's status text beside its label. The first test waits for the central's log to show the
 * status request, then feeds raw blocks through HomeActivity.onSocketListen and checks that the
 * rows react only as expected. The second test checks that a central which never answers does not
 * hold the screen's dialog open.
 */
package com.melbevel.msatoapp;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melbevel.App;
import com.melbevel.init.R;
import com.melbevel.utils.DatabaseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SensorFragmentTest {

    @Test
    public void listShowsEachSensorWithTheStateItsCentralReports() throws Exception {
        HomeActivity home = App.login();
        // The central's log length before the screen opens; waitForLog is given this mark, so text
        // logged earlier cannot satisfy it.
        int mark = App.log(App.CENTRAL).length();
        ListView lista = sensores(home);
        App.waitForLog(App.CENTRAL, mark, "TCP [REQUEST:STATUS]");
        // estado returns null until the row shows the expected text, so waitFor keeps polling
        // until the central's reply has been applied to the list.
        App.waitFor(() -> estado(lista, "Janela do Quarto", "1"));
        // Labels are matched exactly as the list shows them, leading spaces included.
        App.waitFor(() -> estado(lista, "     Temperatura", "24.5°C"));
        // With no expected value, estado just reads the current text once, so these assertions run
        // after the two waits above have filled the list.
        assertEquals("320", estado(lista, "     Luminosidade", null));
        assertEquals("0", estado(lista, "Presença Sala", null));
        assertEquals("0", estado(lista, "Porta da Frente", null));
        // blocks of another central or of other sensor numbers change nothing
        home.onSocketListen(App.CENTRAL2, "[DOOR 3 STATE:0]");
        // The three assertions after this call only check that the values read before it are still
        // shown.
        home.onSocketListen(App.CENTRAL, "[DOOR 2 STATE:1][PRESENCE 2 STATE:1]");
        // Runs queued main-thread work so that any update posted by onSocketListen would already
        // be visible to the assertions.
        App.idle();
        assertEquals("1", estado(lista, "Janela do Quarto", null));
        assertEquals("0", estado(lista, "Porta da Frente", null));
        assertEquals("0", estado(lista, "Presença Sala", null));
        // once the user has gone to another screen, a sensor's state changes nothing
        AgendamentoFragmentTest.menu(home, "Localizações");
        // No assertion follows: the test passes only if a state arriving after the sensors screen
        // is left raises nothing.
        home.onSocketListen(App.CENTRAL, "[DOOR 3 STATE:0]");
        App.idle();
    }

    @Test
    public void aCentralThatIsOffIsSkippedAndTheWaitEnds() throws Exception {
        // The second central is reached directly from outside (cloud disabled), and is off
        HomeActivity home = App.home(App.CENTRAL, "127.0.0.9");
        new DatabaseHandler(home).getWritableDatabase().execSQL("UPDATE login SET cloud_disabled = ? WHERE centralip = ?", new Object[] {1, "127.0.0.9"});
        sensores(home);
        // The test can only finish once the latest dialog stops showing, which requires the
        // unanswered central to be given up on.
        App.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Opens "Sensores" from the drawer and waits until the first known sensor label is found in
     * the list. This means the adapter is filled before any caller reads a row.
     */
    private static ListView sensores(HomeActivity home) throws Exception {
        AgendamentoFragmentTest.menu(home, "Sensores");
        ListView lista = (ListView) home.findViewById(R.id.listView);
        App.waitFor(() -> App.find(lista, "Janela do Quarto"));
        return lista;
    }

    /** The state shown beside the sensor labelled rotulo; null until it is esperado, if given. */
    private static String estado(ListView lista, String rotulo, String esperado) {
        // App.find gives the label view itself; its parent is the row that holds the status
        // TextView.
        View linha = App.find(lista, rotulo);
        if (linha == null) return null;
        String estado = ((TextView) ((View) linha.getParent()).findViewById(R.id.sensor_status)).getText().toString();
        // Example: with esperado "1" and a row still showing "0", this returns null so that a
        // surrounding waitFor tries again.
        return esperado == null || esperado.equals(estado) ? estado : null;
    }
}
