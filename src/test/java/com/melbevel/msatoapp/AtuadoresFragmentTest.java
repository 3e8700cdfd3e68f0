package com.melbevel.msatoapp;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.melbevel.App;
import com.melbevel.init.R;
import com.melbevel.utils.ScreenConf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;
import java.util.Map;

import static com.melbevel.msatoapp.ModuleScreensTest.sent;
import static com.melbevel.msatoapp.ModuleScreensTest.tap;
import static com.melbevel.msatoapp.ModuleScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AtuadoresFragmentTest {

    static ViewPager openAtuadores(HomeActivity home) throws Exception {
        AgendamentoFragmentTest.menu(home, "Atuadores");
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        App.waitFor(pager::getAdapter);
        App.idle();
        return pager;
    }

    static View row(View root, String label) {
        return (View) App.find(root, label).getParent().getParent();
    }

    @Test
    public void relayDimmerAndRgbRowsSendTheirModulesCommands() throws Exception {
        HomeActivity home = App.login();
        ViewPager pager = openAtuadores(home);
        assertEquals(3, pager.getAdapter().getCount());
        View abajur = row(pager, "Abajur");
        assertEquals("Central Modelo - RELAY canal 2", text(abajur, R.id.canal_description));
        int mark = App.log(App.CENTRAL).length();
        tap(abajur, R.id.canal_state);
        tap(row(pager, "Despensa"), R.id.canal_state);
        View pendentes = row(pager, "Pendentes");
        tap(pendentes, R.id.canal_plus);
        sent(mark, "[SEND: TO RELAY1;ACTION INVERT; CANAL 2]", "[SEND: TO MEGA1;ACTION INVERT; CANAL 2]",
                "[SEND: TO DIMMER2; ACTION PLUS; CANAL 2]");
        Map<Integer, Integer> dimmers = ((ScreenConf) home.getApplication()).dimmerStatusMap.get(0);
        App.waitFor(() -> String.format(Locale.US, "%03d", dimmers.get(3)).equals(text(pendentes, R.id.channel_intensity)));

        pager.setCurrentItem(2);
        App.idle();
        View closet = row(pager, "Fita Closet");
        closet.performClick();
        App.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dialog_rgb_config_colour_edit_text)).setText("FF8000");
        dialog.findViewById(R.id.dialog_rgb_config_on).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
        closet.performClick();
        App.idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.dialog_rgb_config_flash).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        sent(mark, "[SEND: TO RGB2;  ACTION SETALL; VALUE 255-128-0]", "[SEND: TO RGB2; ACTION EFFECT; VALUE FLASH]");
        View status = closet.findViewById(R.id.rgb_status);
        App.waitFor(() -> ((ColorDrawable) status.getBackground()).getColor() == Color.rgb(255, 128, 0));
    }

    /** Inverts the switch until the central reports the channel in state on, and waits for the switch to show it. */
    static void turn(View row, Map<Integer, Integer> states, int channel, int on) throws Exception {
        View sw = row.findViewById(R.id.canal_state);
        // the central sent its states when the socket opened
        if (App.waitFor(() -> states.get(channel)) != on) {
            sw.performClick();
            App.waitFor(() -> states.get(channel) == on);
        }
        App.waitFor(() -> sw.isSelected() == (on == 1));
    }

    @Test
    public void relayAndMegaSwitchesFollowTheirOwnStatus() throws Exception {
        HomeActivity home = App.login();
        ScreenConf sc = (ScreenConf) home.getApplication();
        ViewPager pager = openAtuadores(home);
        turn(row(pager, "Abajur"), sc.relayStatusMap.get(0), 1, 1);
        turn(row(pager, "Varanda"), sc.megaStatusMap.get(0), 0, 1);
        turn(row(pager, "Despensa"), sc.megaStatusMap.get(0), 1, 0);
        assertTrue(row(pager, "Varanda").findViewById(R.id.canal_state).isSelected());
    }
}
