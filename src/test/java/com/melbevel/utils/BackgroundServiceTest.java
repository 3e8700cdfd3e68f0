/*
 * Writes Location.txt as the location editor would, then runs BackgroundService with a
 * geofence-enter intent for a location name, and checks notification 2 and what the central logged
 * over TCP. A location with notifying on posts the question, and MyBroadcastReceiver's answers
 * either drop it or send the scenes. One with notifying off sends at once. Locations that are
 * inactive, outside their hours or days, or not saved are expected to send nothing.
 */
package com.melbevel.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;
import com.melbevel.App;
import com.melbevel.msatoapp.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {

    @Test
    public void enteringALocationAsksAndSimSendsItsScenes() throws Exception {
        HomeActivity home = App.login();
        locais(home, App.CENTRAL, "{\"location_nome\":\"Casa\",\"location_diasDaSemana\":127,\"location_ativo\":true,\"location_notificar\":true,"
                + "\"location_cenarios\":\"tsched a;tsched b\",\"location_ip\":\"" + App.CENTRAL + "\"}");
        entra("Casa");
        ShadowNotificationManager notificacoes = shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE));
        Notification aviso = notificacoes.getNotification(2);
        assertEquals("Sim", aviso.actions[0].title.toString());
        assertEquals("Não", aviso.actions[1].title.toString());
        // Marks the log's end before answering, so the checks below see only what the answers
        // caused.
        int mark = App.log(App.CENTRAL).length();
        // Não makes the receiver cancel notification 2 without sending, leaving no notification
        // shown.
        aviso.actions[1].actionIntent.send();
        App.idle();
        assertEquals(0, notificacoes.size());
        aviso.actions[0].actionIntent.send();
        // The location's scenes string reaches the central wrapped in braces as one command.
        App.waitForLog(App.CENTRAL, mark, "TCP {tsched a;tsched b}");
        String log = App.log(App.CENTRAL).substring(mark);
        // First and last index being equal means the scenes went out once after the mark, so Não
        // sent nothing; the log slice is the failure message.
        assertEquals(log, log.indexOf("TCP {tsched a;tsched b}"), log.lastIndexOf("TCP {tsched a;tsched b}"));
    }

    @Test
    public void onlyAnActiveLocationInItsHoursAndDaysIsSentAndWithoutAskingWhenSoSaved() throws Exception {
        HomeActivity home = App.login();
        // a second central, holding the only locations saved
        new DatabaseHandler(home).addUser("Morador Modelo", "", "morador", "7", "", "", App.CENTRAL2, "Central Dois");
        ((ScreenConf) home.getApplication()).setCentrais(-1);
        // Today's bit in the days mask, where 127 sets all seven: on a Tuesday DAY_OF_WEEK is 3,
        // so hoje is 1 << 2 = 4, and Outro dia's mask 127 & ~4 = 123 leaves out just today.
        int hoje = 1 << (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);
        String resto = "\"location_notificar\":true,\"location_cenarios\":\"tsched x\",\"location_ip\":\"" + App.CENTRAL2 + "\"}";
        int antes = App.log(App.CENTRAL).length();
        // Entered before locais saves a Hoje location; the last assert expects that it sent
        // nothing to CENTRAL.
        entra("Hoje"); // no location saved yet
        locais(home, App.CENTRAL2, "{\"location_nome\":\"Inativo\",\"location_diasDaSemana\":127,\"location_ativo\":false," + resto,
                "{\"location_nome\":\"Sem dias\",\"location_ativo\":true," + resto,
                "{\"location_nome\":\"Fora\",\"location_inicio\":\"12:0\",\"location_fim\":\"12:0\",\"location_diasDaSemana\":127,\"location_ativo\":true," + resto,
                "{\"location_nome\":\"Outro dia\",\"location_diasDaSemana\":" + (127 & ~hoje) + ",\"location_ativo\":true," + resto,
                "{\"location_nome\":\"Hoje\",\"location_diasDaSemana\":" + hoje + ",\"location_ativo\":true,\"location_notificar\":false,"
                        + "\"location_cenarios\":\"tsched hoje\",\"location_ip\":\"" + App.CENTRAL2 + "\"}");
        // Marked after the locations are saved, so only what the five entries below send is
        // searched.
        int mark = App.log(App.CENTRAL2).length();
        entra("Inativo");
        entra("Fora");
        entra("Sem dias");
        entra("Outro dia");
        // Hoje is entered last, so when its scene shows in the log the four before it have had
        // their turn. It has notifying off, so it is sent with no notification.
        entra("Hoje");
        App.waitForLog(App.CENTRAL2, mark, "TCP {tsched hoje}");
        assertEquals(0, shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        // None of the four rejected locations may have sent their scene.
        assertTrue(App.log(App.CENTRAL2).indexOf("tsched x", mark) < 0);
        assertTrue(App.log(App.CENTRAL).indexOf("TCP {", antes) < 0);
    }

    /** Location.txt with these entries for the central, as the location editor saves them. */
    private static void locais(HomeActivity home, String central, String... entradas) throws Exception {
        // MODE_PRIVATE replaces any earlier file, so each call leaves only these entries, under
        // the central's address.
        FileOutputStream out = home.openFileOutput("Location.txt", Context.MODE_PRIVATE);
        out.write(("{\"" + central + "\":[" + String.join(",", entradas) + "]}").getBytes());
        out.close();
    }

    /** Runs the service with the intent Play services sends when the device enters the geofence nome. */
    private static void entra(String nome) {
        // The request id carries the location's name, the value compared with location_nome in the
        // saved entries.
        Geofence cerca = new Geofence.Builder().setRequestId(nome).setCircularRegion(-23.5614, -46.6559, 250)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).setExpirationDuration(Geofence.NEVER_EXPIRE).build();
        // The geofence list extra holds each geofence as marshalled parcel bytes.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) cerca).writeToParcel(parcel, 0);
        ArrayList<byte[]> cercas = new ArrayList<>();
        cercas.add(parcel.marshall());
        Intent intent = new Intent().putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", cercas);
        // handleIntent runs the service's work on the test thread; idle then runs what it posted
        // to the main looper.
        Robolectric.buildIntentService(BackgroundService.class, intent).create().handleIntent();
        App.idle();
    }
}
