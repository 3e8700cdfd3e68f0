/*
 * Drives the device remotes of the home screen. open picks an ambient in the drawer and taps
 * MainFragment's module buttons by index. tap and press work a control, and sent waits for the
 * central's log to record each matching "TCP" line. Every test takes a mark, the log length before
 * its taps, so only commands sent after it are matched. Some tests first edit the JSON from
 * App.configs before opening a screen, to see how the screens handle a missing config block, a
 * missing command key or a NOACTION entry.
 */
package com.melbevel.msatoapp;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melbevel.App;
import com.melbevel.init.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ModuleScreensTest {

    /** Picks the ambient in the drawer and taps its module bar's buttons (MainFragment indexes); returns the module area. */
    static View open(HomeActivity home, String ambient, int... buttons) {
        // The drawer is opened on every call, so open can be called again on the same home to
        // switch ambient or module.
        home.findViewById(R.id.central_icon).performClick();
        App.idle();
        App.click(home, ambient);
        MainFragment mf = (MainFragment) home.getSupportFragmentManager().findFragmentById(R.id.linear_fragment);
        // Buttons are tapped in the given order, with App.idle after each one, so every tap sees
        // the result of the one before.
        for (int b : buttons) {
            mf.moduleButton[b].performClick();
            App.idle();
        }
        return home.findViewById(R.id.module_fragment_layout);
    }

    static void tap(View root, int id) {
        root.findViewById(id).performClick();
        App.idle();
    }

    /** Touches the view (down and up), for the buttons that act on touch. */
    static void press(View root, int id) {
        View v = root.findViewById(id);
        long t = SystemClock.uptimeMillis();
        // Both events share one timestamp and the point (1,1) inside the view. They are dispatched
        // straight to the view, so the parent's hit testing plays no part.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        App.idle();
    }

    static void sent(int mark, String... commands) throws Exception {
        // Each command is looked for from the same mark, not from after the previous match. The
        // trailing newline makes the whole line match, not just its start.
        for (String c : commands) App.waitForLog(App.CENTRAL, mark, "TCP " + c + "\n");
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void airConditionerSendsItsCommandsAndShowsTheFirstTemperature() throws Exception {
        HomeActivity home = App.login();
        View ar = open(home, "Sala de Estar", 1);
        assertEquals("Sala de Estar - ArCondicionado (1)", text(ar, R.id.cenario_title));
        // The first page opens at 16. One plus step moves to slot 2, which shows 18 and sends
        // AC1_TEMP2. From this the slots appear to run 2 degrees apart starting at 16.
        assertEquals("16", text(ar, R.id.txtViewTempLabel));
        int mark = App.log(App.CENTRAL).length();
        tap(ar, R.id.btnArPowerOn);
        tap(ar, R.id.btnArSwing);
        tap(ar, R.id.plus_temp);
        assertEquals("18", text(ar, R.id.txtViewTempLabel));
        sent(mark, "[IR: COMANDOIR=AC1_POWERON]", "[IR: COMANDOIR=AC1_SWING]", "[IR: COMANDOIR=AC1_TEMP2]");
    }

    @Test
    public void temperatureStepsSkipNoactionSlotsAndStopAtTheEnds() throws Exception {
        HomeActivity home = App.login();
        JSONObject ac = App.configs(home, 0).getJSONObject("arcondicionado").getJSONObject("01");
        // Slots 1 and 3 become NOACTION before the screen opens, so the first usable slot is 2 and
        // the screen starts at 18.
        ac.put("comandoTEMP1", "NOACTION").put("comandoTEMP3", "NOACTION");
        View ar = open(home, "Sala de Estar", 1);
        assertEquals("18", text(ar, R.id.txtViewTempLabel));
        int mark = App.log(App.CENTRAL).length();
        // Minus at the lowest usable slot keeps 18 and sends AC1_TEMP2 again.
        tap(ar, R.id.minus_temp);
        assertEquals("18", text(ar, R.id.txtViewTempLabel));
        sent(mark, "[IR: COMANDOIR=AC1_TEMP2]");
        // Plus skips NOACTION slot 3 and lands on slot 4: 18 jumps to 22 and sends AC1_TEMP4.
        tap(ar, R.id.plus_temp);
        assertEquals("22", text(ar, R.id.txtViewTempLabel));
        tap(ar, R.id.plus_temp);
        tap(ar, R.id.plus_temp);
        // Three more steps go 22, then 24, then 26. The last press stays at 26, the top slot, so
        // AC1_TEMP6 is the highest command expected.
        tap(ar, R.id.plus_temp);
        assertEquals("26", text(ar, R.id.txtViewTempLabel));
        sent(mark, "[IR: COMANDOIR=AC1_TEMP6]");
    }

    @Test
    public void pagesWithoutTheirConfigBlockOrATemperatureCommandStillOpen() throws Exception {
        HomeActivity home = App.login();
        JSONObject ac = App.configs(home, 0).getJSONObject("arcondicionado");
        // Moving block "02" under key "03" leaves page 2 with no config, yet the screen must still
        // open.
        ac.put("03", ac.remove("02")); // page 2 finds no block "02"
        ac.getJSONObject("01").remove("comandoTEMP1");
        // A missing temperature key is skipped just like NOACTION. The screen starts at 18, plus
        // goes to 22 with AC1_TEMP4, and minus comes back to 18.
        ac.getJSONObject("01").remove("comandoTEMP3");
        View ar = open(home, "Sala de Estar", 1);
        assertEquals("18", text(ar, R.id.txtViewTempLabel));
        int mark = App.log(App.CENTRAL).length();
        tap(ar, R.id.plus_temp);
        assertEquals("22", text(ar, R.id.txtViewTempLabel));
        sent(mark, "[IR: COMANDOIR=AC1_TEMP4]");
        tap(ar, R.id.minus_temp);
        assertEquals("18", text(ar, R.id.txtViewTempLabel));
        JSONObject cortina = App.configs(home, 2).getJSONObject("cortina");
        // The curtain config of this ambient gets the same move. The curtain screen must still
        // open and send CORT2_PARACIMA from its up arrow.
        cortina.put("03", cortina.remove("02"));
        tap(open(home, "Quarto de Casal", 6), R.id.cortina_seta_cima);
        sent(mark, "[IR: COMANDOIR=CORT2_PARACIMA]");
    }

    @Test
    public void remotePagesGoAwayWithTheirSlider() throws Exception {
        HomeActivity home = App.login();
        open(home, "Sala de Estar", 1);
        open(home, "Sala de Estar", 2);
        // After switching to module 2, no air-conditioner page fragment may remain in the fragment
        // manager.
        for (Fragment f : home.getSupportFragmentManager().getFragments())
            assertFalse(f instanceof ArcondPieceOfFragment);
    }

    @Test
    public void tvRemoteAndNumericPadSendTheTvCommands() throws Exception {
        View tv = open(App.login(), "Sala de Estar", 2);
        assertEquals("Sala de Estar - TV", text(tv, R.id.cenario_title));
        int mark = App.log(App.CENTRAL).length();
        tap(tv, R.id.tv_button_power);
        tap(tv, R.id.tv_real_button_menu);
        tap(tv, R.id.tvvol_up);
        tap(tv, R.id.bt1);
        tap(tv, R.id.numPadDot);
        // All five commands are matched from the mark taken before the first tap.
        sent(mark, "[IR: COMANDOIR=TV1_POWER]", "[IR: COMANDOIR=TV1_MENU]", "[IR: COMANDOIR=TV1_VOL+]",
                "[IR: COMANDOIR=TV1_CH8]", "[IR: COMANDOIR=TV1_PONTO]");
    }

    @Test
    public void receiverAndBlurayRemotesSendTheirCommands() throws Exception {
        HomeActivity home = App.login();
        JSONObject configs = App.configs(home, 0);
        configs.getJSONObject("receiver").remove("comandoPOWERopt"); // optional, so every other command still loads
        View rcv = open(home, "Sala de Estar", 3);
        assertEquals("Sala de Estar - Receiver", text(rcv, R.id.cenario_title));
        int mark = App.log(App.CENTRAL).length();
        tap(rcv, R.id.receiver_power);
        tap(rcv, R.id.button_tv);
        tap(rcv, R.id.receiver_vol_up);
        sent(mark, "[IR: COMANDOIR=RCV1_POWER]", "[IR: COMANDOIR=RCV1_TV]", "[IR: COMANDOIR=RCV1_VOL+]");
        // The same home is reused and the mark is not taken again, so the Blu-ray commands are
        // also searched from the first mark.
        View bd = open(home, "Sala de Estar", 4);
        assertEquals("Sala de Estar - BluRay/DVD", text(bd, R.id.cenario_title));
        tap(bd, R.id.btn_bluray_power);
        tap(bd, R.id.bluray_play);
        tap(bd, R.id.bluray_stop);
        // The centre and volume buttons act on touch, so they need press instead of tap.
        press(bd, R.id.bluray_centro);
        press(bd, R.id.bluray_vol_up);
        sent(mark, "[IR: COMANDOIR=BD1_POWER]", "[IR: COMANDOIR=BD1_PLAY]", "[IR: COMANDOIR=BD1_STOP]", "[IR: COMANDOIR=BD1_ENTER]", "[IR: COMANDOIR=BD1_VOL+]");
    }

    @Test
    public void cableSatRemoteAndNumericPadSendTheirCommands() throws Exception {
        // Module button 11 is tapped before 7, and open taps them in that order.
        View sat = open(App.login(), "Sala de Estar", 11, 7);
        assertEquals("Sala de Estar- Cabo/Satelite", text(sat, R.id.cenario_title));
        int mark = App.log(App.CENTRAL).length();
        tap(sat, R.id.btCabSatPower);
        press(sat, R.id.btn_centro);
        tap(sat, R.id.btCabSatSair);
        tap(sat, R.id.numPadN5);
        tap(sat, R.id.numPadEnter);
        sent(mark, "[IR: COMANDOIR=SAT1_POWER]", "[IR: COMANDOIR=SAT1_ENTER]", "[IR: COMANDOIR=SAT1_MAIS]",
                "[IR: COMANDOIR=SAT1_CH5]", "[IR: COMANDOIR=SAT1_ENTERNUM]");
    }

    @Test
    public void curtainsSendTheirCommandsAndBlindsHideNoactionArrows() throws Exception {
        HomeActivity home = App.login();
        View cortina = open(home, "Sala de Estar", 11, 6);
        assertEquals("Sala de Estar - Cortina", text(cortina, R.id.cenario_title));
        int mark = App.log(App.CENTRAL).length();
        tap(cortina, R.id.cortina_seta_cima);
        tap(cortina, R.id.cortina_parar);
        tap(cortina, R.id.cortina_seta_esquerda);
        sent(mark, "[IR: COMANDOIR=CORT1_PARACIMA]", "[IR: COMANDOIR=CORT1_PARAR]", "[IR: COMANDOIR=CORT1_ESQUERDA]");

        // The pager may hold several curtain pages, so the blind page is found by the drawable its
        // image was created from. If several pages matched, the last one would win.
        ViewGroup pager = (ViewGroup) open(home, "Quarto de Casal", 6).findViewById(R.id.pager);
        View persiana = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView image = (ImageView) pager.getChildAt(i).findViewById(R.id.cortina_fragment_image);
            if (image != null && shadowOf(image.getDrawable()).getCreatedFromResId() == R.drawable.persiana_500x500)
                persiana = pager.getChildAt(i);
        }
        assertNotNull(persiana);
        // On the blind page the left arrow is hidden while the down arrow stays visible, and down
        // sends PERS1_PARABAIXO.
        assertEquals(View.INVISIBLE, persiana.findViewById(R.id.cortina_seta_esquerda).getVisibility());
        assertEquals(View.VISIBLE, persiana.findViewById(R.id.cortina_seta_baixo).getVisibility());
        tap(persiana, R.id.cortina_seta_baixo);
        sent(mark, "[IR: COMANDOIR=PERS1_PARABAIXO]");
    }

    @Test
    public void appleTvRemotesSendTheirCommands() throws Exception {
        HomeActivity home = App.login();
        View atv = open(home, "Cozinha", 9);
        assertEquals("Cozinha - Apple TV", text(atv, R.id.cenario_title));
        int mark = App.log(App.CENTRAL).length();
        tap(atv, R.id.apptv_tv);
        tap(atv, R.id.apptv_volup);
        sent(mark, "[IR: COMANDOIR=ATV1_TV]", "[IR: COMANDOIR=ATV1_VOL+]");
        // Module 10 of the other ambient opens the second Apple TV remote, whose commands start
        // with ATV3. Select and up act on touch and use press.
        View atv3 = open(home, "Quarto de Casal", 10);
        assertEquals("Quarto de Casal - Apple TV 3", text(atv3, R.id.cenario_title));
        tap(atv3, R.id.apptv_menu);
        press(atv3, R.id.apptv_select_button);
        press(atv3, R.id.apptv_top_button);
        sent(mark, "[IR: COMANDOIR=ATV3_MENU]", "[IR: COMANDOIR=ATV3_SELECT]", "[IR: COMANDOIR=ATV3_UP]");
    }
}
