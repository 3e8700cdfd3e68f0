/*
 * Robolectric tests of the timers screen ("Temporizador"). They create timers through the editor
 * or by sending a timer block to the central directly, and check the JSON the central logs. They
 * also check the countdown text shown in each row and cancelling through the swipe menu. Other
 * tests cover an outdated central version, a central that is off, one reached on its external
 * address, and leaving the screen while loading. The helper temporizadores opens the screen and
 * waits for its list to be set before callers read it.
 */
package com.melbevel.msatoapp;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.melbevel.App;
import com.melbevel.init.R;
import com.melbevel.utils.DatabaseHandler;
import com.melbevel.utils.ScreenConf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;



import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimerFragmentTest {

    @Test
    public void newTimerIsSentInMinutesAndListedWithItsCountdown() throws Exception {
        HomeActivity home = App.login();
        // nanoTime makes the name unique, so log text and list rows can only match this run's
        // timer.
        String nome = "tsched " + System.nanoTime();
        ScreenConf sc = (ScreenConf) home.getApplication();
        // With version "103" the editor must not open; instead a warning about an outdated central
        // appears.
        sc.setVersion(home, "103", App.CENTRAL);
        temporizadores(home, null);
        App.click(home, "Novo temporizador");
        // The first option of the "Novo temporizador" chooser.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        App.idle();
        AlertDialog aviso = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(aviso).getMessage().toString().startsWith("A versão da sua central está desatualizada"));
        aviso.dismiss();
        // The editor layout stays hidden after the warning.
        assertEquals(View.GONE, home.findViewById(R.id.timer__linearlayout).getVisibility());

        // With version "105" the same choice opens the editor.
        sc.setVersion(home, "105", App.CENTRAL);
        App.click(home, "Novo temporizador");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        App.idle();
        ((EditText) home.findViewById(R.id.nome_edit_text)).setText(nome);
        TimePicker tempo = (TimePicker) home.findViewById(R.id.time_picker);
        tempo.setCurrentHour(1);
        // 1 hour 30 minutes; the central must receive it as minutes: 60 × 1 + 30 = 90, checked
        // below as "timer_tempo":90.
        tempo.setCurrentMinute(30);
        App.click(home, "Alterar");
        App.checkItems("Cinema");
        sc.setDemonstrationMode(true);
        App.click(home, "Salvar");
        // While demonstration mode is on, "Salvar" must leave the editor attached.
        assertTrue(tempo.isAttachedToWindow()); // demonstration: nothing is saved, the editor stays open
        sc.setDemonstrationMode(false);
        int mark = App.log(App.CENTRAL).length();
        App.click(home, "Salvar");
        App.waitForLog(App.CENTRAL, mark, "\"timer_nome\":\"" + nome + "\"");
        // Everything logged by the central since the mark, so the checks cover only this save.
        String enviado = App.log(App.CENTRAL).substring(mark);
        assertTrue(enviado, enviado.contains("\"timer_tempo\":90") && enviado.contains("\"timer_cenario\":\"Cinema\""));

        ListView lista = temporizadores(home, nome);
        View linha = App.find(lista, nome);
        while (linha.getParent() != lista) linha = (View) linha.getParent();
        String falta = ((TextView) linha.findViewById(R.id.timer_chronometro)).getText().toString();
        // The pattern accepts from 1:20:00 to 1:39:59, with an optional leading zero. For example,
        // "01:29:57" after a few seconds have passed since saving 90 minutes.
        assertTrue(falta, falta.matches("0?1:[23]\\d:\\d\\d"));
        mark = App.log(App.CENTRAL).length();
        // The swipe menu's first action cancels the timer; the central must log a TIMERCANCEL
        // request.
        App.swipeMenu(lista, nome, 0);
        App.waitForLog(App.CENTRAL, mark, "TCP [TIMERCANCEL:");
    }

    @Test
    public void swipeCancelsTheTimer() throws Exception {
        HomeActivity home = App.login();
        String nome = "tsched " + System.nanoTime();
        int mark = App.log(App.CENTRAL).length();
        ((ScreenConf) home.getApplication()).sendToMelbeVelSocketCentral(
                "[TIMER:{\"timer_nome\":\"" + nome + "\",\"timer_cenario\":\"tsched nenhum\",\"timer_tempo\":30,\"timer_notificar\":0}]", 0, false);
        // Waiting for the name in the log ensures the central holds the timer before the screen is
        // opened.
        App.waitForLog(App.CENTRAL, mark, nome);
        mark = App.log(App.CENTRAL).length();
        App.swipeMenu(temporizadores(home, nome), nome, 0);
        App.waitForLog(App.CENTRAL, mark, "TCP [TIMERCANCEL:");
        ListView lista = temporizadores(home, null);
        // Reopening the screen must eventually drop the cancelled timer from the list.
        App.waitFor(() -> App.find(lista, nome) == null);
    }

    @Test
    public void centralReachedOnItsExternalAddressListsItsTimersThatStopWithTheScreen() throws Exception {
        HomeActivity home = App.login();
        // Every login row is switched to cloud-disabled, with its external address set to the
        // central under test.
        new DatabaseHandler(home).getWritableDatabase().execSQL("UPDATE login SET cloud_disabled = 1, external_ip = ?", new Object[] {App.CENTRAL});
        ((ScreenConf) home.getApplication()).setServerip("127.0.0.9");
        View linha = App.find(temporizadores(home, "Desligar tudo"), "Desligar tudo");
        // The countdown view is two levels above the label, in the same row.
        TextView falta = (TextView) ((View) linha.getParent().getParent()).findViewById(R.id.timer_chronometro);
        AgendamentoFragmentTest.menu(home, "Localizações");
        // The text is read after the user has left, and must stay unchanged across two idles, so
        // the countdown no longer ticks once the screen is gone.
        String fechada = falta.getText().toString();
        App.idle();
        App.idle();
        assertEquals(fechada, falta.getText().toString());
    }

    @Test
    public void newTimerOnACentralThatIsOffOpensTheEditor() throws Exception {
        // The second central is reached directly from outside (cloud disabled), and is off
        HomeActivity home = App.home(App.CENTRAL, "127.0.0.9");
        new DatabaseHandler(home).getWritableDatabase().execSQL("UPDATE login SET cloud_disabled = ? WHERE centralip = ?", new Object[] {1, "127.0.0.9"});
        ((ScreenConf) home.getApplication()).setVersion(home, "105", "127.0.0.9");
        // Called before the screen is opened, so the off central's failed replies do not hold up
        // the test.
        App.parseRetriesAtOnce();
        temporizadores(home, null);
        App.click(home, "Novo temporizador");
        // The second option of the chooser; the editor must open even though one central does not
        // answer.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        App.idle();
        assertTrue(home.findViewById(R.id.time_picker).isAttachedToWindow());
    }

    @Test
    public void leavingWhileTheTimersLoadEndsTheWait() throws Exception {
        // The shared helper opens "Temporizador" and leaves while its "/ws-timer.php" request is
        // pending.
        AgendamentoFragmentTest.leaveWhileLoading("Temporizador", "/ws-timer.php");
    }

    /** Opens the timers screen from the drawer and waits until its list is set (and shows nome). */
    private static ListView temporizadores(HomeActivity home, String nome) throws Exception {
        AgendamentoFragmentTest.menu(home, "Temporizador");
        ListView lista = (ListView) home.findViewById(R.id.timer_layout);
        // With nome null, any set adapter will do; otherwise the list must also show that timer.
        App.waitFor(() -> lista.getAdapter() != null && (nome == null || App.find(lista, nome) != null));
        return lista;
    }
}
