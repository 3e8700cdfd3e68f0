/*
 * Robolectric tests of the coffee machine screen in the Cozinha ambient. Opening the screen asks
 * the central for the machine's status. The drink buttons, the menus that relabel them, and the
 * manual strength bar then send [CAFE:n] commands. The machine's drawer and lever states, pushed
 * through onSocketListen, decide whether a drink is sent or a message dialog is shown instead.
 * Without a "cafe" entry in the ambient's configuration, a tap sends nothing.
 */
package com.melbevel.msatoapp;

import android.app.AlertDialog;
import android.view.View;

import com.melbevel.App;
import com.melbevel.init.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.melbevel.msatoapp.ModuleScreensTest.open;
import static com.melbevel.msatoapp.ModuleScreensTest.sent;
import static com.melbevel.msatoapp.ModuleScreensTest.tap;
import static com.melbevel.msatoapp.ModuleScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CafeFragmentTest {

    @Test
    public void drinksAndManualBarsSendTheirStrengthAfterAskingTheStatus() throws Exception {
        HomeActivity home = App.login();
        int mark = App.log(App.CENTRAL).length();
        View cafe = open(home, "Cozinha", 8);
        // Opening the screen sends the status request before any drink can be chosen.
        sent(mark, "[STATUS:GET]");
        assertEquals("Espresso", text(cafe, R.id.fragment_cafe_label1));
        tap(cafe, R.id.fragment_cafe_bt1);
        // The chocolate menu relabels slot 4, and bt4 then sends that slot's drink.
        tap(cafe, R.id.fragment_cafe_menu_choco);
        assertEquals("Nescau", text(cafe, R.id.fragment_cafe_label4));
        tap(cafe, R.id.fragment_cafe_bt4);
        // Both drinks, espresso's [CAFE:2] and the chocolate's [CAFE:4], are expected in that
        // order after the mark.
        sent(mark, "[CAFE:2]", "[CAFE:4]");
        tap(cafe, R.id.fragment_cafe_menu_manual);
        // In manual mode the bar tapped sets the strength, and it is sent only on save.
        tap(cafe, R.id.coffe_5_bar);
        tap(cafe, R.id.coffee_save);
        sent(mark, "[CAFE:5]");
        tap(cafe, R.id.fragment_cafe_menu_lungo);
        // The lungo menu relabels slot 2, so the labels follow the chosen menu.
        assertEquals("Lungo", text(cafe, R.id.fragment_cafe_label2));
    }

    @Test
    public void openDrawerOrCentredLeverStopsTheDrinkWithItsMessage() throws Exception {
        HomeActivity home = App.login();
        View cafe = open(home, "Cozinha", 8);
        View espresso = cafe.findViewById(R.id.fragment_cafe_bt1);
        // Status and tap run together on the main thread, so the central's own answer cannot come between them
        home.onSocketListen(App.CENTRAL, "[STATUS: PRONTA;STATE: 0;LEVER: OFF;DRAWER: OFF]");
        espresso.performClick();
        AlertDialog drawer = ShadowAlertDialog.getLatestAlertDialog();
        // An open drawer blocks every drink and is reported first.
        assertEquals("Não é possível executar tarefa. A bandeja da cafeteira está aberta.", shadowOf(drawer).getMessage());
        // With the drawer closed, the lever check is the one that stops the drink.
        home.onSocketListen(App.CENTRAL, "[DRAWER: ON]");
        espresso.performClick();
        AlertDialog lever = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Não é possível executar tarefa. A alavanca da cafeteira está no centro.", shadowOf(lever).getMessage());
        int mark = App.log(App.CENTRAL).length();
        home.onSocketListen(App.CENTRAL, "[LEVER: ON]");
        espresso.performClick();
        // No new dialog once the lever is on: the dialog from the previous tap is still the
        // latest, and the drink is sent.
        assertSame(lever, ShadowAlertDialog.getLatestAlertDialog());
        sent(mark, "[CAFE:2]");
    }

    @Test
    public void aCafeWithoutItsEntryIgnoresTheDrink() throws Exception {
        HomeActivity home = App.login();
        // Ambient 1's configuration gets an empty cafe array before the screen opens.
        App.configs(home, 1).put("cafe", new JSONArray());
        View cafe = open(home, "Cozinha", 8);
        int mark = App.log(App.CENTRAL).length();
        tap(cafe, R.id.fragment_cafe_bt1);
        assertEquals("Espresso", text(cafe, R.id.fragment_cafe_label1));
        // The button stays labelled, but no [CAFE: command follows the mark.
        assertFalse(App.log(App.CENTRAL).substring(mark).contains("[CAFE:"));
    }
}
