/*
 * Robolectric tests of the actuators screen opened from the drawer's "Atuadores" row, a three-page
 * ViewPager holding relay, mega, dimmer and RGB rows. Each test logs in, opens the pager through
 * openAtuadores, and then either taps rows or feeds status text to HomeActivity.onSocketListen.
 * Results are checked in two ways: commands sent to the central, compared with sent against a log
 * length taken beforehand, or what the views and ScreenConf's status maps show afterwards. row and
 * list climb from a label's view to its row or its enclosing RecyclerView, and turn flips a switch
 * until the central's reported state matches.
 */
package com.melbevel.msatoapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.melbevel.App;
import com.melbevel.init.R;
import com.melbevel.utils.ScreenConf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import static com.melbevel.msatoapp.ModuleScreensTest.sent;
import static com.melbevel.msatoapp.ModuleScreensTest.tap;
import static com.melbevel.msatoapp.ModuleScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AtuadoresFragmentTest {

    /**
     * Opens the screen through the drawer menu. waitFor keeps polling getAdapter until it is
     * non-null, so the pager has its pages. idle then runs pending main-thread work so the rows
     * are bound before callers search for labels.
     */
    static ViewPager openAtuadores(HomeActivity home) throws Exception {
        AgendamentoFragmentTest.menu(home, "Atuadores");
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        App.waitFor(pager::getAdapter);
        App.idle();
        return pager;
    }

    static View row(View root, String label) {
        // The label's view sits two levels below its row, so two getParent calls reach the view
        // holding canal_state, canal_plus and the other controls. A label that is not bound makes
        // find return null, and this line then throws.
        return (View) App.find(root, label).getParent().getParent();
    }

    @Test
    public void relayDimmerAndRgbRowsSendTheirModulesCommands() throws Exception {
        HomeActivity home = App.login();
        ViewPager pager = openAtuadores(home);
        // One page each for the three kinds of row this test touches; the later setCurrentItem(2)
        // relies on page 2 existing.
        assertEquals(3, pager.getAdapter().getCount());
        View abajur = row(pager, "Abajur");
        assertEquals("Central Modelo - RELAY canal 2", text(abajur, R.id.canal_description));
        // The log's current length marks where this test's commands begin, so sent and the
        // substring checks ignore anything logged before.
        int mark = App.log(App.CENTRAL).length();
        tap(abajur, R.id.canal_state);
        tap(row(pager, "Despensa"), R.id.canal_state);
        View pendentes = row(pager, "Pendentes");
        tap(pendentes, R.id.canal_plus);
        // Expected in tap order: Abajur's relay invert, then Despensa's mega invert, then the
        // dimmer plus from Pendentes.
        sent(mark, "[SEND: TO RELAY1;ACTION INVERT; CANAL 2]", "[SEND: TO MEGA1;ACTION INVERT; CANAL 2]",
                "[SEND: TO DIMMER2; ACTION PLUS; CANAL 2]");
        Map<Integer, Integer> dimmers = ((ScreenConf) home.getApplication()).dimmerStatusMap.get(0);
        // The row shows the map's value for key 3 as three zero-padded digits, so a value of 7
        // must read "007". Polling waits for the central's reply to reach both the map and the
        // row.
        App.waitFor(() -> String.format(Locale.US, "%03d", dimmers.get(3)).equals(text(pendentes, R.id.channel_intensity)));

        // Jumping straight to the last page leaves page 0 outside ViewPager's default offscreen
        // limit of one, so that page and its list are destroyed.
        pager.setCurrentItem(2, false);
        App.idle();
        // the first page is gone, and its list with it: the pages kept take status
        assertEquals(2, ((ScreenConf) home.getApplication()).iluminationListeners.size());
        View closet = row(pager, "Fita Closet");
        // A tap on an RGB row opens its configuration dialog.
        closet.performClick();
        App.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dialog_rgb_config_colour_edit_text)).setText("FF8000");
        dialog.findViewById(R.id.dialog_rgb_config_on).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
        // A second dialog picks the flash effect, so two commands follow the first mark.
        closet.performClick();
        App.idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.dialog_rgb_config_flash).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        sent(mark, "[SEND: TO RGB2;  ACTION SETALL; VALUE 255-128-0]", "[SEND: TO RGB2; ACTION EFFECT; VALUE FLASH]");
        View status = closet.findViewById(R.id.rgb_status);
        // Once the central's status comes back, the row's status swatch takes the colour that was
        // sent.
        App.waitFor(() -> ((ColorDrawable) status.getBackground()).getColor() == Color.rgb(255, 128, 0));

        // text that is not six hex digits previews and sends white, with On and with Fade
        mark = App.log(App.CENTRAL).length();
        closet.performClick();
        App.idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText cor = (EditText) dialog.findViewById(R.id.dialog_rgb_config_colour_edit_text);
        cor.setText("ZZ");
        // Done on the keyboard refreshes the preview swatch, which falls back to white for "ZZ".
        cor.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(Color.WHITE, ((ColorDrawable) dialog.findViewById(R.id.dialog_rgb_config_colour_view).getBackground()).getColor());
        // Six characters that are not hex also fall back to white, so the length alone does not
        // decide it.
        cor.setText("ZZZZZZ");
        dialog.findViewById(R.id.dialog_rgb_config_on).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        sent(mark, "[SEND: TO RGB2;  ACTION SETALL; VALUE 255-255-255]");
        // The mark moves on so that the Fade case is checked on its own commands.
        mark = App.log(App.CENTRAL).length();
        closet.performClick();
        App.idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dialog_rgb_config_colour_edit_text)).setText("GGGGGG");
        dialog.findViewById(R.id.dialog_rgb_config_fade).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        sent(mark, "[SEND: TO RGB2;  ACTION SETALL; VALUE 255-255-255]", "[SEND: TO RGB2; ACTION EFFECT; VALUE FADE]");
    }

    static RecyclerView list(View root, String label) {
        // Climbs parent by parent from the label's view to the first RecyclerView above it. The
        // label must therefore sit inside a list.
        View v = App.find(root, label);
        while (!(v instanceof RecyclerView)) v = (View) v.getParent();
        return (RecyclerView) v;
    }

    @Test
    @Config(qualifiers = "w320dp-h180dp") // each list shows about one row
    public void statusReachesOnlyTheRowsTheListsShow() throws Exception {
        HomeActivity home = App.login();
        ViewPager pager = openAtuadores(home);
        // Page 1 is the one holding the dimmer list with Lustre.
        pager.setCurrentItem(1);
        App.idle();
        RecyclerView dimmers = list(pager, "Lustre");
        // scrolling down passes Lustre's view on to a lower row
        for (int i = 0; i < 30; i++) dimmers.scrollBy(0, 20);
        App.idle();
        assertNull(App.find(pager, "Fita Closet")); // not bound yet
        // The DIMMER 1 CANAL 1 block is Lustre's status. The RGB block belongs to Fita Closet,
        // which has no bound row yet.
        home.onSocketListen(App.CENTRAL, "[DIMMER 1 CANAL 1 STATE:77][RGB 2 STATE:1-2-3]");
        App.idle();
        // The recycled view that last showed Lustre must not pick up Lustre's 77.
        assertNull(App.find(dimmers, "077"));
        dimmers.scrollToPosition(0);
        App.idle();
        // Scrolling back rebinds Lustre, and the value stored while it was off screen is shown
        // padded to three digits.
        assertEquals("077", text(row(dimmers, "Lustre"), R.id.channel_intensity));
    }

    @Test
    public void leavingWhileTheModulesLoadTakesTheWaitDialogAway() throws Exception {
        HomeActivity home = App.login();
        home.findViewById(R.id.central_icon).performClick();
        RecyclerView drawer = (RecyclerView) home.findViewById(R.id.drawer_list);
        // Scrolls to one past the title's index in the adapter's titulo array, which brings the
        // Atuadores row into view.
        drawer.scrollToPosition(Arrays.asList(((DrawerAdapter) drawer.getAdapter()).titulo).indexOf("Atuadores") + 1);
        App.idle();
        View atuadores = (View) App.find(drawer, "Atuadores").getParent(), sensores = (View) App.find(drawer, "Sensores").getParent();
        int mark = App.log(App.CENTRAL).length();
        // both taps before the main thread runs the load's end
        atuadores.performClick();
        home.getSupportFragmentManager().executePendingTransactions();
        Dialog espera = ShadowDialog.getLatestDialog();
        assertTrue(espera.isShowing());
        sensores.performClick();
        home.getSupportFragmentManager().executePendingTransactions();
        // Switching to Sensores before the load ends must dismiss the wait dialog the actuators
        // screen opened.
        assertFalse(espera.isShowing());
        // The modules request reaching the central's log shows the load ran. The sleep and idle
        // let its completion reach the main thread.
        App.waitForLog(App.CENTRAL, mark, "ws-moduloscadastrados.php");
        Thread.sleep(500);
        App.idle();
        // The load's completion must not bring the actuators screen back over the sensors screen.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.linear_fragment) instanceof SensorFragment);
        // leaving after the load takes its pages away too
        openAtuadores(home);
        AgendamentoFragmentTest.menu(home, "Sensores");
        for (Fragment f : home.getSupportFragmentManager().getFragments())
            assertFalse(f instanceof AtuadoresFragment);
    }

    /** Inverts the switch until the central reports the channel in state on, and waits for the switch to show it. */
    static void turn(View row, Map<Integer, Integer> states, int channel, int on) throws Exception {
        View sw = row.findViewById(R.id.canal_state);
        // the central sent its states when the socket opened
        if (App.waitFor(() -> states.get(channel)) != on) {
            sw.performClick();
            App.waitFor(() -> states.get(channel) == on);
        }
        // A selected switch means on, so the check is sw.isSelected() == true when on is 1 and
        // false when on is 0.
        App.waitFor(() -> sw.isSelected() == (on == 1));
    }

    @Test
    public void relayAndMegaSwitchesFollowTheirOwnStatus() throws Exception {
        HomeActivity home = App.login();
        ScreenConf sc = (ScreenConf) home.getApplication();
        ViewPager pager = openAtuadores(home);
        turn(row(pager, "Abajur"), sc.relayStatusMap.get(0), 1, 1);
        // Varanda and Despensa share the mega map for index 0, on channels 0 and 1.
        turn(row(pager, "Varanda"), sc.megaStatusMap.get(0), 0, 1);
        turn(row(pager, "Despensa"), sc.megaStatusMap.get(0), 1, 0);
        // Turning Despensa off must not pull Varanda's switch with it: each switch follows only
        // its own channel.
        assertTrue(row(pager, "Varanda").findViewById(R.id.canal_state).isSelected());
    }
}
