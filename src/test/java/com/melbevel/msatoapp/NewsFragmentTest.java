/*
 * Tests the messages list of HomeActivity. homeWith stores message rows through DatabaseHandler
 * and then starts a fresh HomeActivity, so the list is built from those rows. tap clicks a row by
 * title and returns the AlertDialog held by the fragment tagged "TextDialog". The tests cover the
 * welcome text, the update prompt that sends a command to the central, the image shown for a
 * message with a Link, and swipe delete of one message.
 */
package com.melbevel.msatoapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melbevel.App;
import com.melbevel.init.R;
import com.melbevel.utils.DatabaseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NewsFragmentTest {

    /** Logs in, stores the messages (title, complete JSON) as the receiving side does, and opens the home screen again. */
    private static HomeActivity homeWith(String... messages) throws Exception {
        HomeActivity home = App.login();
        // Messages come in pairs of title and JSON, and the loop steps by 2. An odd count would
        // fail on messages[i + 1]. The day digit is i / 2 + 1, so the first pair gets day 1 and
        // the second day 2. The format holds up to nine pairs.
        for (int i = 0; i < messages.length; i += 2)
            new DatabaseHandler(home).addMessage(messages[i], 0, "2024-05-0" + (i / 2 + 1) + " 10:00:00", "Texto de " + messages[i], messages[i + 1], App.CENTRAL);
        // The home returned by App.login was built before the rows were added, so a new
        // HomeActivity is started to list them.
        return App.start(HomeActivity.class, new Intent(home, HomeActivity.class));
    }

    private static AlertDialog tap(HomeActivity home, String title) {
        ListView list = (ListView) home.findViewById(R.id.listView);
        View row = App.find(list, title);
        while (row.getParent() != list) row = (View) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        App.idle();
        // The dialog is reached through its fragment, found by the tag "TextDialog".
        return (AlertDialog) ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("TextDialog")).getDialog();
    }

    @Test
    public void welcomeMessageOpensWithItsText() throws Exception {
        HomeActivity home = App.login();
        AlertDialog dialog = tap(home, "Bem vindo");
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Only the start of the text is compared with the welcome field of a new NewsFragment.
        assertTrue(text.startsWith(new NewsFragment().welcome));
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void updateMessageOffersSimWhichAsksTheCentralToUpdate() throws Exception {
        // The JSON string "null" stands for a message without a link.
        HomeActivity home = homeWith("Nova Atualização", "null");
        AlertDialog dialog = tap(home, "Nova Atualização");
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().endsWith(" - Central Modelo"));
        assertEquals("Não", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Sim", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        int mark = App.log(App.CENTRAL).length();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Tapping "Sim" must make the central's log record "[UPDATE:EXECUTE]" over TCP after the
        // mark.
        App.waitForLog(App.CENTRAL, mark, "TCP [UPDATE:EXECUTE]");
    }

    @Test
    public void messageWithALinkOpensItsImage() throws Exception {
        // The image is copied from the central's HTTP server into the Notifications folder. Its
        // file name matches the last part of the message's Link, and the assertion expects the
        // width of the copied icon.
        File image = new File(Environment.getExternalStorageDirectory(), "MELBEVEL/Notifications/foto.png");
        image.getParentFile().mkdirs();
        try (InputStream in = new URL("http://" + App.CENTRAL + "/centralicon/centralicon.png").openStream()) {
            Files.copy(in, image.toPath());
        }
        HomeActivity home = homeWith("Foto da porta", "{\"Link\":\"http://central/imagens/foto.png\"}");
        AlertDialog dialog = tap(home, "Foto da porta");
        ImageView shown = (ImageView) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        assertEquals(64, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void swipeDeleteRemovesThatMessageOnly() throws Exception {
        HomeActivity home = homeWith("Mensagem antiga", "null", "Mensagem nova", "null");
        // The swipe-menu action at index 0 on the newer message removes it. The list is then
        // looked up again to check that only that row is gone.
        App.swipeMenu((ListView) home.findViewById(R.id.listView), "Mensagem nova", 0);
        ListView list = (ListView) home.findViewById(R.id.listView);
        assertNull(App.find(list, "Mensagem nova"));
        assertNotNull(App.find(list, "Mensagem antiga"));
    }
}
