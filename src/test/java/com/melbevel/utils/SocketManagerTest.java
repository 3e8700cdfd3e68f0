/*
 * Checks the TCP route to a central in both directions. Scenes tapped on the home screen reach the
 * central's log, and its replies land in ScreenConf's status maps, also after the link is closed.
 * With the LAN address answering nothing, a command goes to the external address set on the
 * settings screen, and a toast tells how it went.
 */
package com.melbevel.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.melbevel.App;
import com.melbevel.msatoapp.HomeActivity;
import com.melbevel.msatoapp.OpcoesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SocketManagerTest {

    @Test
    public void sceneReachesTheCentralAndItsRepliesReachTheHomeScreenAlsoAfterTheLinkDrops() throws Exception {
        HomeActivity home = App.login();
        ScreenConf sc = (ScreenConf) home.getApplication();
        App.click(home, "Sala de Estar");
        int mark = App.log(App.CENTRAL).length();
        App.click(home, "Jantar");
        App.waitForLog(App.CENTRAL, mark, "TCP {Jantar}");
        // Jantar's replies: [DIMMER 1 CANAL 2 STATE:30] and [RELAY 1 CANAL 1 STATE:1]
        App.waitFor(() -> Integer.valueOf(30).equals(sc.dimmerStatusMap.get(0).get(1)) && Integer.valueOf(1).equals(sc.relayStatusMap.get(0).get(0)));

        // Drops central 0's link; the next scene must still reach the central, and its reply,
        // dimmer channel 2 at 10, must still update the map.
        sc.sm[0].close();
        mark = App.log(App.CENTRAL).length();
        App.click(home, "Cinema");
        App.waitForLog(App.CENTRAL, mark, "TCP {Cinema}");
        App.waitFor(() -> Integer.valueOf(10).equals(sc.dimmerStatusMap.get(0).get(1)));
    }

    @Test
    public void lanDownAndNoCloudSendsToTheExternalAddressAndSaysHowItWent() throws Exception {
        // A central with no cloud settings whose LAN address answers nothing
        HomeActivity home = App.home("127.0.0.9");
        ScreenConf sc = (ScreenConf) home.getApplication();

        externalIp(home, App.CENTRAL);
        int mark = App.log(App.CENTRAL).length();
        sc.sendToMelbeVelSocketCentral("[REQUEST:STATUS]", 0, true);
        App.waitForLog(App.CENTRAL, mark, "TCP [REQUEST:STATUS]");
        App.waitFor(() -> "Enviado com sucesso".equals(ShadowToast.getTextOfLatestToast()));
        // The replies reach the home screen as the LAN central's
        App.waitFor(() -> !sc.dimmerStatusMap.get(0).isEmpty());

        externalIp(home, "127.0.0.98");
        sc.sendToMelbeVelSocketCentral("[REQUEST:STATUS]", 0, true);
        App.waitFor(() -> "Houve falha no envio".equals(ShadowToast.getTextOfLatestToast()));
    }

    // The external address typed in the settings screen's "IP Externo"
    private static void externalIp(HomeActivity home, String ip) {
        App.click(App.start(OpcoesActivity.class, new Intent(home, OpcoesActivity.class)), "IP Externo");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view holds a row whose first child is the address field.
        ViewGroup linha = (ViewGroup) ((ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0);
        ((EditText) linha.getChildAt(0)).setText(ip);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
    }
}
