/*
 * Robolectric tests of NFC tag handling in NFCActivity. aproxima and le build mock tags and hand
 * them to NFCActivity in a discovery Intent, then return the activity it starts. An unknown tag
 * leads to the enrolment form in HomeActivity; a tag enrolled with scenes starts no screen and
 * sends its scenes to the central. Text tags are accepted only when their text passes the app's
 * check. Each test first reports NFC as present and enabled.
 */
package com.melbevel.msatoapp.nfc;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.melbevel.App;
import com.melbevel.init.R;
import com.melbevel.msatoapp.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NfcTest {

    /**
     * The id bytes of the mock tag; the first test shows they reach the enrolment Intent as the
     * lowercase hex string "04a23b91".
     */
    private static final byte[] ID = {0x04, (byte) 0xA2, 0x3B, (byte) 0x91};

    @Before
    public void ligaNfc() {
        // Runs before every test, so the package manager reports NFC and the default adapter is
        // enabled.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
    }

    @Test
    public void unknownTagIsEnrolledWithScenesRunsThemUntilDeleted() throws Exception {
        HomeActivity home = App.login();
        // The tag is not enrolled yet, so NFCActivity must start the enrolment form with the tag's
        // id.
        Intent cadastro = aproxima(ID);
        assertTrue(cadastro.getBooleanExtra("OPEN_MSATOTAG_ENROLL", false));
        assertEquals("04a23b91", cadastro.getStringExtra("MSATOTAG_ID"));

        HomeActivity form = App.start(HomeActivity.class, cadastro);
        // The form is ready only once its "alterar" button has a click listener.
        App.waitFor(() -> form.findViewById(R.id.alterar).hasOnClickListeners());
        ((EditText) form.findViewById(R.id.nome_edit_text)).setText("Chaveiro");
        App.click(form, "Escolher cenários");
        App.checkItems("Jantar", "Cinema");
        App.click(form, "Salvar");

        home.findViewById(R.id.central_icon).performClick();
        RecyclerView gaveta = (RecyclerView) home.findViewById(R.id.drawer_list);
        // "NFC" is among the last drawer rows, so the drawer is scrolled to its end first.
        gaveta.scrollToPosition(gaveta.getAdapter().getItemCount() - 1);
        App.idle();
        App.click(home, "NFC");
        assertNotNull(App.find(home.findViewById(R.id.nfc_list), "Chaveiro"));
        // The enrolled tag's scenes are listed joined by ", ".
        assertNotNull(App.find(home.findViewById(R.id.nfc_list), "Jantar, Cinema"));

        int mark = App.log(App.CENTRAL).length();
        // Once enrolled, the same tag starts no screen; its scenes are sent to the central as one
        // request joined by ";".
        assertNull(aproxima(ID));
        App.waitForLog(App.CENTRAL, mark, "TCP {Jantar;Cinema}");

        App.swipeMenu((ListView) home.findViewById(R.id.nfc_list), "Chaveiro", 0);
        assertNull(App.find(home.findViewById(R.id.nfc_list), "Chaveiro"));
        // After the swipe delete, the tag is unknown again and leads back to enrolment.
        assertTrue(aproxima(ID).getBooleanExtra("OPEN_MSATOTAG_ENROLL", false));
    }

    @Test
    public void scenesKeepTheirCentralWhenOthersHaveNone() throws Exception {
        App.parseRetriesAtOnce();
        HomeActivity home = App.home("127.0.0.9", "127.0.0.8", App.CENTRAL, "127.0.0.7"); // only the third answers
        HomeActivity form = App.start(HomeActivity.class, new Intent(home, HomeActivity.class)
                .putExtra("OPEN_MSATOTAG_ENROLL", true).putExtra("MSATOTAG_ID", "04a23b91"));
        App.waitFor(() -> form.findViewById(R.id.alterar).hasOnClickListeners());
        App.click(form, "Escolher cenários");
        ListAdapter itens = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        // String.valueOf turns a null item into "null", so the assertion also rules out a missing
        // last entry.
        String ultimo = String.valueOf(itens.getItem(itens.getCount() - 1));
        // The last scene offered must still have a name when the other centrals supply no scenes.
        assertTrue(ultimo, !ultimo.isEmpty() && !ultimo.equals("null"));
        App.checkItems("Jantar");
        App.click(form, "Salvar");
        int mark = App.log(App.CENTRAL).length();
        assertNull(aproxima(ID));
        // The chosen scene must run on the one central that answered.
        App.waitForLog(App.CENTRAL, mark, "TCP {Jantar}");
    }

    @Test
    public void textTagIsTakenOnlyWithItsCheckLetters() throws Exception {
        // "SSF13" must be refused with a toast and start nothing.
        NFCActivity invalida = le("SSF13");
        App.waitFor(() -> "Esta não é uma TAG MELBEVEL Válida.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(invalida).getNextStartedActivity());
        NFCActivity valida = le("SSF12");
        // "SSF12" passes, and the text itself becomes the tag id given to the next activity.
        assertEquals("SSF12", App.waitFor(() -> shadowOf(valida).getNextStartedActivity()).getStringExtra("MSATOTAG_ID"));
    }

    /** Hands NFCActivity an NDEF tag holding text (technology 6 is NDEF, its message under "ndefmsg"). */
    private static NFCActivity le(String texto) {
        Bundle ndef = new Bundle();
        // A text record in the "pt" language, which the tag's NDEF bundle carries under "ndefmsg".
        ndef.putParcelable("ndefmsg", new NdefMessage(NdefRecord.createTextRecord("pt", texto)));
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("text/plain")
                .putExtra(NfcAdapter.EXTRA_TAG, tag(ID, new int[]{6}, ndef));
        // Only onCreate is run; callers read the toast or the started activity afterwards.
        return Robolectric.buildActivity(NFCActivity.class, intent).create().get();
    }

    /** Hands the tag to NFCActivity (which finishes in onCreate) and returns the activity it started. */
    private static Intent aproxima(byte[] id) {
        // No technologies are listed, so the tag carries only its id.
        Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag(id, new int[0]));
        NFCActivity nfc = Robolectric.buildActivity(NFCActivity.class, intent).create().get();
        App.idle();
        // Null when NFCActivity started nothing, which the tests use for a known tag.
        return shadowOf(nfc).getNextStartedActivity();
    }

    private static Tag tag(byte[] id, int[] tecnologias, Bundle... extras) {
        // createMockTag is not public API, so it is called through ReflectionHelpers; extras line
        // up with tecnologias by index.
        return ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag", ClassParameter.from(byte[].class, id),
                ClassParameter.from(int[].class, tecnologias), ClassParameter.from(Bundle[].class, extras), ClassParameter.from(long.class, 0L));
    }
}
