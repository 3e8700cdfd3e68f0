/*
 * Robolectric tests of the home screen, run on a 360×740 dp phone. Each test logs in or starts the
 * demo, then uses the drawer helpers (row, ambiente, content) to reach ambients and menu screens.
 * Ambients are checked for their scenes, module bar paging, the lights page's commands, and how
 * central status reaches that page's controls. A few tests cover NFC enrolment extras and back
 * handling. controle and colorPicker locate controls on the lights page, luzes opens it once
 * socket 0 is connected, and toca and assertBar handle taps and bar checks.
 */
package com.melbevel.msatoapp;

import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import com.chiralcode.colorpicker.ColorPicker;
import com.melbevel.App;
import com.melbevel.init.R;
import com.melbevel.msatoapp.nfc.EditNfcFragment;
import com.melbevel.msatoapp.sceneedit.CenariosFragment;
import com.melbevel.msatoapp.sceneedit.NovoCenarioFragment;
import com.melbevel.utils.ScreenConf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp") // a phone with room for the lights page's colour picker
public class HomeActivityTest {

    @Test
    public void drawerListsTheProjectsAmbientsAndEachRowOpensItsScreen() throws Exception {
        HomeActivity home = App.login();
        // The news screen is the content shown right after login.
        assertTrue(content(home) instanceof NewsFragment);
        for (String ambiente : new String[] {"Sala de Estar", "Cozinha", "Quarto de Casal", "Garagem"})
            assertNotNull(ambiente, row(home, ambiente));
        // Each drawer title with the fragment class its row must put in the content area.
        // Atuadores opens AtuadoresSliderFragment.
        Object[][] rows = {{"Localizações", LocationFragment.class}, {"Cenários", CenariosFragment.class},
                {"Agendamentos", AgendamentoFragment.class}, {"Temporizador", TimerFragment.class},
                {"Sensores", SensorFragment.class}, {"Atuadores", AtuadoresSliderFragment.class}};
        for (Object[] r : rows) {
            row(home, (String) r[0]).performClick();
            App.idle();
            // The title is the failure message, so a mismatch names the row that broke.
            assertEquals((String) r[0], r[1], content(home).getClass());
        }
    }

    @Test
    public void ambientShowsItsScenesAndArrowsPageItsModuleBar() throws Exception {
        HomeActivity home = App.login();
        MainFragment sala = ambiente(home, "Sala de Estar");
        for (String cena : new String[] {"Jantar", "Cinema", "Festa", "Sair"})
            assertNotNull(cena, App.find(sala.getView(), cena));
        ViewGroup bar = (ViewGroup) home.findViewById(R.id.fragment_modulebar);
        // 8 modules: the first five, then the right arrow
        assertBar(bar, sala.moduleButton[0], sala.moduleButton[1], sala.moduleButton[2], sala.moduleButton[3], sala.moduleButton[4], sala.moduleButton[11]);
        // The right arrow pages the bar: the left arrow in moduleButton[12] comes first, then
        // modules 3 to 7, the last five of the eight.
        sala.moduleButton[11].performClick();
        assertBar(bar, sala.moduleButton[12], sala.moduleButton[3], sala.moduleButton[4], sala.moduleButton[5], sala.moduleButton[6], sala.moduleButton[7]);
        sala.moduleButton[12].performClick();
        // The left arrow brings back the first page, with the right arrow again at the sixth slot.
        assertEquals(sala.moduleButton[11], bar.getChildAt(5));
        luzes(sala);
        // paging to the last lights screen and back: only screens that have a view take status
        ViewPager telas = (ViewPager) home.findViewById(R.id.pager);
        // Paging to the last screen and back destroys screens beyond the offscreen limit. Only the
        // ones that still have a view may stay registered.
        telas.setCurrentItem(2, false);
        App.idle();
        telas.setCurrentItem(0, false);
        App.idle();
        for (ScreenConf.IluminationChangeListener l : ((ScreenConf) home.getApplication()).iluminationListeners)
            assertNotNull(((Fragment) l).getView());
        // 3 modules: no arrow; the module page left open in the previous ambient is gone, with its screens
        MainFragment cozinha = ambiente(home, "Cozinha");
        // Changing ambient removes the module fragment left open in Sala de Estar, along with its
        // lights screens.
        assertNull(home.getSupportFragmentManager().findFragmentById(R.id.module_fragment_layout));
        for (Fragment f : home.getSupportFragmentManager().getFragments())
            assertFalse(f instanceof IluminationScreenPieceOfFragment);
        bar = (ViewGroup) home.findViewById(R.id.fragment_modulebar);
        assertEquals(6, bar.getChildCount());
        // With three modules there is no right arrow, and the bar starts at the first module.
        assertTrue(cozinha.moduleButton[11] == null && bar.getChildAt(0) == cozinha.moduleButton[0]);
    }

    @Test
    public void tappingASceneSendsItToTheCentral() throws Exception {
        HomeActivity home = App.login();
        ambiente(home, "Quarto de Casal");
        int mark = App.log(App.CENTRAL).length();
        // A tap sends the scene to the central over TCP under its name.
        App.click(home, "Leitura");
        App.waitForLog(App.CENTRAL, mark, "TCP {Leitura}");
        // A long press only asks whether to remove the scene: lifting the finger sends nothing
        mark = App.log(App.CENTRAL).length();
        View boaNoite = App.find(home.getWindow().getDecorView(), "Boa Noite");
        long t = SystemClock.uptimeMillis();
        boaNoite.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Two idle passes let the long-press timeout fire and the confirmation dialog appear.
        App.idle();
        App.idle();
        assertEquals("Deseja mesmo remover a cena Boa Noite do ambiente?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Lifting the finger after the long press must not count as a tap.
        boaNoite.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        App.idle();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        App.click(home, "Leitura");
        App.waitForLog(App.CENTRAL, mark, "TCP {Leitura}");
        // After dismissal a normal tap still sends Leitura, but nothing for Boa Noite appears
        // after the mark.
        assertFalse(App.log(App.CENTRAL).substring(mark).contains("{Boa Noite}"));
    }

    @Test
    public void lightsPageSendsDimmerRelayAndColourCommands() throws Exception {
        HomeActivity home = App.login();
        luzes(ambiente(home, "Sala de Estar"));
        SeekBar lustre = controle(home, "Lustre", SeekBar.class);
        int mark = App.log(App.CENTRAL).length();
        lustre.setProgress(37);
        // The seek bar sends only when tracking stops, so the listener is called by hand after
        // setProgress.
        shadowOf(lustre).getOnSeekBarChangeListener().onStopTrackingTouch(lustre);
        App.waitForLog(App.CENTRAL, mark, "TCP [SEND: TO DIMMER1; ACTION INTENSITY; CANAL 1;VALUE 37]");

        Button spots = controle(home, "Spots", Button.class);
        // The relay command is the inverse of the button's current state, so the test works
        // whatever the central reported.
        String acao = spots.isSelected() ? "OFF" : "ON";
        spots.performClick();
        App.waitForLog(App.CENTRAL, mark, "TCP [SEND: TO RELAY1; ACTION " + acao + "; CANAL 1]");

        luzes(ambiente(home, "Quarto de Casal"));
        ColorPicker fita = colorPicker(home);
        // A tap at mid-width and one fifth of the height picks some colour. The command must carry
        // its red, green and blue parts joined by dashes.
        toca(fita, fita.getWidth() / 2f, fita.getHeight() / 5f);
        int c = fita.getColor();
        App.waitForLog(App.CENTRAL, mark, "TCP [SEND: TO RGB1; ACTION SETALL; VALUE " + Color.red(c) + "-" + Color.green(c) + "-" + Color.blue(c) + "]");
    }

    @Test
    public void lightsPageShowsTheCentralsStatesRightAfterLogin() throws Exception {
        // Queued before login, so these states are among the first the central sends when the
        // socket opens.
        App.send(App.CENTRAL, "[GROUP: TYPE DIMMER; CANAL 1-2; VALUE 40-25][GROUP: TYPE RELAY; CANAL 1-2; VALUE ON-OFF]");
        HomeActivity home = App.login();
        luzes(ambiente(home, "Sala de Estar"));
        SeekBar lustre = controle(home, "Lustre", SeekBar.class), sanca = controle(home, "Sanca", SeekBar.class);
        Button spots = controle(home, "Spots", Button.class), abajur = controle(home, "Abajur", Button.class);
        // Dimmers 40 and 25 move both bars; relay ON and OFF select Spots and leave Abajur
        // unselected.
        App.waitFor(() -> lustre.getProgress() == 40 && sanca.getProgress() == 25 && spots.isSelected() && !abajur.isSelected());
    }

    @Test
    public void centralsStatusMovesBarsButtonsAndColourOfTheOpenLightsPage() throws Exception {
        HomeActivity home = App.login();
        luzes(ambiente(home, "Sala de Estar"));
        SeekBar lustre = controle(home, "Lustre", SeekBar.class), sanca = controle(home, "Sanca", SeekBar.class);
        Button spots = controle(home, "Spots", Button.class);
        App.click(home, "Cinema");
        // Running a scene changes states on the central, and the status it sends back moves the
        // open page's controls.
        App.waitFor(() -> lustre.getProgress() == 1 && sanca.getProgress() == 10 && !spots.isSelected());
        App.click(home, "Jantar");
        App.waitFor(() -> lustre.getProgress() == 60 && sanca.getProgress() == 30 && spots.isSelected());

        luzes(ambiente(home, "Quarto de Casal"));
        ColorPicker fita = colorPicker(home);
        App.click(home, "Azul");
        // Colour scenes move the picker to the colour they set.
        App.waitFor(() -> fita.getColor() == Color.BLUE);
        App.click(home, "Vermelho");
        App.waitFor(() -> fita.getColor() == Color.RED);
    }

    @Test
    public void statusBlocksReachTheLightOfTheirTypeModuleAndChannel() throws Exception {
        HomeActivity home = App.login();
        ScreenConf sc = (ScreenConf) home.getApplication();
        List<String> blocos = new ArrayList<>();
        // Collects every status block the activity passes on, in arrival order.
        home.setModuleStatusListener((bloco, ip) -> blocos.add(bloco));
        luzes(ambiente(home, "Cozinha"));
        // The states the central sent when the socket opened have come (Jardim's relezao, on, is the last light; sensors and coffee follow it at once)
        App.waitFor(() -> sc.relezaoStatus[0][1] == 1);
        // The pause lets the blocks sent right after Jardim's arrive before the list is cleared.
        Thread.sleep(200);
        App.idle();
        blocos.clear();
        Button bancada = controle(home, "Bancada", Button.class), coifa = controle(home, "Coifa", Button.class);
        SeekBar pendentes = controle(home, "Pendentes", SeekBar.class);
        // One call carries three blocks across a line break. Each must reach the light matching
        // its type, module and channel.
        home.onSocketListen(App.CENTRAL, "[MICRO_R 1 CANAL 1 STATE:1][RELEZAO 1 CANAL 1 STATE:1]\n[DIMMER 2 CANAL 2 STATE:42]");
        App.idle();
        assertTrue(bancada.isSelected() && coifa.isSelected());
        assertEquals(42, pendentes.getProgress());
        // The blocks are passed on one by one, in order, with the line break dropped.
        assertEquals(Arrays.asList("[MICRO_R 1 CANAL 1 STATE:1]", "[RELEZAO 1 CANAL 1 STATE:1]", "[DIMMER 2 CANAL 2 STATE:42]"), blocos);
        // other modules' channels leave them alone
        home.onSocketListen(App.CENTRAL, "[MICRO_R 2 CANAL 1 STATE:0][RELEZAO 2 CANAL 1 STATE:0][DIMMER 1 CANAL 2 STATE:7][DIMMER 2 CANAL 1 STATE:7]");
        App.idle();
        assertTrue(bancada.isSelected() && coifa.isSelected());
        assertEquals(42, pendentes.getProgress());
        // State 0 on the same module and channel unselects both keys.
        home.onSocketListen(App.CENTRAL, "[MICRO_R 1 CANAL 1 STATE:0][RELEZAO 1 CANAL 1 STATE:0]");
        App.idle();
        assertFalse(bancada.isSelected() || coifa.isSelected());

        luzes(ambiente(home, "Garagem"));
        Button luz = controle(home, "Luz Garagem", Button.class), jardim = controle(home, "Jardim", Button.class);
        // Jardim is a relezao INVERT key: the dimmer block on its channel number is not its status
        home.onSocketListen(App.CENTRAL, "[RELAY 3 CANAL 2 STATE:1][RELEZAO 1 CANAL 2 STATE:1][DIMMER 1 CANAL 2 STATE:0]");
        App.idle();
        // Luz Garagem follows RELAY 3 CANAL 2.
        assertTrue(luz.isSelected());
        assertTrue(jardim.isSelected());

        // Status for lights not on the open page still lands in ScreenConf's tables.
        home.onSocketListen(App.CENTRAL, "[MEGA 2 CANAL 3 STATE:1][RELEZAO 2 CANAL 4 STATE:1][RGB 2 STATE:1-2-3]");
        App.idle();
        assertEquals(1, (int) sc.megaStatusMap.get(0).get(6));
        assertEquals(1, sc.relezaoStatus[0][19]);
        // The RGB block's three values are stored whole at index 1 for module 2.
        assertArrayEquals(new int[] {1, 2, 3}, sc.rgbStatus[0][1]);
    }

    @Test
    public void demoShowsTheBuiltInAmbientsScenesAndModules() throws Exception {
        HomeActivity home = App.demo();
        MainFragment sala = ambiente(home, "Sala de Jantar");
        assertNotNull(App.find(sala.getView(), "Dicróica"));
        assertNotNull(App.find(sala.getView(), "Frio e Iluminação"));
        // The demo's Sala de Jantar has three modules and no right arrow.
        assertTrue(sala.moduleButton[0] != null && sala.moduleButton[1] != null && sala.moduleButton[2] != null && sala.moduleButton[11] == null);
    }

    @Test
    public void nfcExtrasOpenTagEnrolment() throws Exception {
        App.login();
        // With these two extras, the activity opens tag enrolment instead of the news screen.
        Intent nfc = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra("OPEN_MSATOTAG_ENROLL", true).putExtra("MSATOTAG_ID", "ABC123");
        HomeActivity home = App.start(HomeActivity.class, nfc);
        assertTrue(content(home) instanceof EditNfcFragment);
    }

    @Test
    public void backGoesToTheListenersThatRemoveThemselves() throws Exception {
        HomeActivity home = App.login();
        row(home, "Cenários").performClick();
        App.idle();
        App.click(home, "Novo cenário");
        // Opening the dimmer step registers a back listener. The first back press goes to it
        // instead of closing the activity.
        home.findViewById(R.id.novo_cenario_dimmer_bt).performClick();
        App.idle();
        home.onBackPressed();
        App.idle();
        assertFalse(home.isFinishing());
        // The listener removed itself after handling back and left the new-scene screen showing.
        assertTrue(content(home) instanceof NovoCenarioFragment);
        home.onBackPressed();
        // With no listener left, the next back press finishes the activity.
        assertTrue(home.isFinishing());
    }

    private static Fragment content(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.linear_fragment);
    }

    /** Opens the drawer and scrolls it to the row showing title. */
    private static View row(HomeActivity home, String title) {
        home.findViewById(R.id.central_icon).performClick();
        RecyclerView drawer = (RecyclerView) home.findViewById(R.id.drawer_list);
        // Scrolls to the title's index plus one in the adapter's titulo array so that row is
        // bound.
        drawer.scrollToPosition(Arrays.asList(((DrawerAdapter) drawer.getAdapter()).titulo).indexOf(title) + 1);
        App.idle();
        View text = App.find(drawer, title);
        // The label's parent is the clickable row. Null means the title is not in the drawer,
        // which drawerListsTheProjectsAmbientsAndEachRowOpensItsScreen checks with assertNotNull.
        return text == null ? null : (View) text.getParent();
    }

    private static MainFragment ambiente(HomeActivity home, String nome) {
        row(home, nome).performClick();
        App.idle();
        return (MainFragment) content(home);
    }

    /** Taps the module bar's light button once the socket is up (without it the page asks a remote server). */
    private static void luzes(MainFragment ambiente) throws Exception {
        ScreenConf sc = (ScreenConf) ambiente.getActivity().getApplication();
        // Waits for socket 0 to connect before opening the page.
        App.waitFor(() -> sc.sm[0].isConnected());
        ambiente.moduleButton[0].performClick();
        App.idle();
    }

    /** The control of the lights page's key labelled rotulo (the control sits two views before its label). */
    private static <T extends View> T controle(HomeActivity home, String rotulo, Class<T> tipo) {
        View label = App.find(home.findViewById(R.id.module_fragment_layout), rotulo);
        ViewGroup tela = (ViewGroup) label.getParent();
        // Searches the view two places before the label in the same parent for the first view of
        // the wanted class.
        return first(tela.getChildAt(tela.indexOfChild(label) - 2), tipo);
    }

    private static ColorPicker colorPicker(HomeActivity home) {
        return first(home.findViewById(R.id.module_fragment_layout), ColorPicker.class);
    }

    private static <T extends View> T first(View root, Class<T> tipo) {
        // Depth-first and pre-order: the root itself is tested before its children. The first
        // match wins, and null means none was found.
        if (tipo.isInstance(root)) return tipo.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), tipo);
                if (found != null) return found;
            }
        return null;
    }

    private static void toca(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up at the same point 50 ms apart make a tap. idle lets its effects run.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        App.idle();
    }

    private static void assertBar(ViewGroup bar, View... botoes) {
        // Checks the first six children in order, then that there are exactly six, so a seventh
        // child would also fail.
        assertEquals(Arrays.asList(botoes), Arrays.asList(bar.getChildAt(0), bar.getChildAt(1), bar.getChildAt(2), bar.getChildAt(3), bar.getChildAt(4), bar.getChildAt(5)));
        assertEquals(6, bar.getChildCount());
    }
}
