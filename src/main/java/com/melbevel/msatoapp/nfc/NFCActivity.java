/*
 * Handles an NFC tag delivered by intent and then closes. onCreate passes the launching intent to
 * handleNFCIntent and finishes at once. A plain-text NDEF tag is read by NdefReaderTask in the
 * background and goes to postNfcReadAction only if its text passes the isMELBEVELTag check digits.
 * A tag delivered with ACTION_TAG_DISCOVERED uses its hardware id in hex. postNfcReadAction looks
 * the id up in the database and either sends each stored scene group to its central or opens
 * HomeActivity to enroll the unknown tag.
 */
package com.melbevel.msatoapp.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.melbevel.init.R;
import com.melbevel.msatoapp.HomeActivity;
import com.melbevel.utils.DatabaseHandler;
import com.melbevel.utils.ScreenConf;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class NFCActivity extends Activity {

    private static final String TAG = "NFCAct";
    NfcAdapter mAdapter;
    PendingIntent mPendingIntent;
    IntentFilter[] mFilters;
    String[][] mTechLists;
    private static final String MIME_TEXT_PLAIN = "text/plain";

    //Tabela utilizada para verificar a veracidade do id da tag lida
    final String[] COD_MSTAG = {"F", "I", "O", "M", "S", "R", "T", "A", "C", "P"};


    /**
     * Adding 0x100 to the unsigned byte forces three hex digits, and substring(1) drops the
     * leading 1, so 0x0A gives 10a and then 0a.
     */
    public static String getHexString(byte[] b) throws Exception {
        String result = "";
        for (int i=0; i < b.length; i++)
            result += Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );

        return result;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfc);

        //Resolve a Intent que chamou a tela de NFC
        handleNFCIntent(getIntent());
        // finish does not wait for the background read; its result still arrives through
        // NdefReaderTask.onPostExecute.
        finish();

    }

    private void resolveIntent(Intent intent) {
        Log.d("NFC", "Mifare Classic!!!");
        Toast.makeText(this, "TAG MIFARE Detectada ", Toast.LENGTH_LONG).show();
    }

    private void handleNFCIntent(Intent intent) {

        String action = intent.getAction();
        Log.d(TAG, action);
        // NDEF text tags must pass isMELBEVELTag. Other tags go straight to lookup by their hex
        // hardware id, without that check.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {

            Log.d("NFC", "Testando Intent Chamada");

            String type = intent.getType();
            // Only text/plain NDEF messages are read; other mime types are logged and ignored.
            if (MIME_TEXT_PLAIN.equals(type)) {

                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                new NdefReaderTask(tag,this).execute();

                Log.d("NFC", "NFC Lido!!!!");

            } else {
                Log.d("NFC", "Wrong mime type: " + type);
            }
        } else if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {

            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            try {
                postNfcReadAction(getHexString(tag.getId()));
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        //Enables us to catch NFC intents as long as this activity is on focus.
        mAdapter.enableForegroundDispatch(this, mPendingIntent, mFilters,
                mTechLists);
    }

    @Override
    public void onNewIntent(Intent intent) {

        Log.i("Foreground dispatch", "Discovered tag with intent: " + intent);
        resolveIntent(intent);

    }

    @Override
    public void onPause() {
        super.onPause();

        mAdapter.disableForegroundDispatch(this);
    }


    /**
     * Uses result as the database key. Each returned entry's key is turned into a central number
     * with getCentralNumber, and its value is sent to that central wrapped in braces.
     */
    public void postNfcReadAction(String result){
        ScreenConf sc = (ScreenConf) getApplication();
        DatabaseHandler db = new DatabaseHandler(getApplicationContext());
        Log.d(TAG, "Read content: " + result);
        //Verifica se a Tag Lida esta cadastrada no Banco de Dados
        HashMap<String,String> nfcCenarios = db.getNfcCenarios(result);
        Log.d("NFC", "postNfcReadAction => nfcCenarios is nul? " +(nfcCenarios == null)+ " " + nfcCenarios);

        if(nfcCenarios != null){
            for (Map.Entry<String, String> entry : nfcCenarios.entrySet()){

                Log.d("NFC", "postNfcReadAction => loop tags: " + "key:"+entry.getKey() + " value: "+entry.getValue());

                Log.d("NFC", "postNfcReadAction => centralNumber:" + sc.getCentralNumber(entry.getKey()));
                sc.setContext(this);
                sc.sendToMelbeVelSocketCentral("{" + entry.getValue() + "}", sc.getCentralNumber(entry.getKey()), true);
            }
            Toast.makeText(this, "TAG MELBEVEL Detectada - Executando Cenários", Toast.LENGTH_LONG).show();

        }else{
            Log.d("NFC", "Tag Não Cadastrada");
            // An unknown tag reopens HomeActivity with the read id and an enroll flag in the
            // extras, and this activity finishes first.
            Intent intent = new Intent(this.getApplicationContext(), HomeActivity.class);
            intent.putExtra("OPEN_MSATOTAG_ENROLL", true);
            intent.putExtra("MSATOTAG_ID", result);
            this.finish();
            startActivity(intent);
        }


    }

    /**
     * Expects three check letters followed by an id that Long.parseLong accepts. The id's three
     * mod 11 digits, each mapped through COD_MSTAG, must equal the prefix: for TFP123, the digits
     * of 123 are 609, giving T, F and P, so it passes. Ids shorter than three characters, or with
     * a non-numeric rest, return false.
     */
    private boolean isMELBEVELTag(String id){
        if (id.length() < 3) {
            return false;
        }
        String verificador = id.substring(0,3);
        String tag_id = id.substring(3);
        Log.d("NFC" , "isMELBEVELTag => verificador: " + verificador);
        Log.d("NFC" , "isMELBEVELTag => id: " + tag_id );
        try{
            Long.parseLong(tag_id);
            String digito = calculaDigitoMod11(tag_id, 3, 12);
            String awnser = COD_MSTAG[Integer.parseInt(String.valueOf(digito.charAt(0)))] + COD_MSTAG[Integer.parseInt(String.valueOf(digito.charAt(1)))] + COD_MSTAG[Integer.parseInt(String.valueOf(digito.charAt(2)))];

            return awnser.equals(verificador);
        }catch(NumberFormatException nfe){
            Log.d("NFC", "isMELBEVELTag => NumberFormatException: Esta não é uma tag melbevel válida");
            return false;

        }

    }


    // Appends maxDig mod 11 check digits to str and returns them
    private static String calculaDigitoMod11(String str, int maxDig, int lMult) {
        int mult, soma, i, n;

        // Each round weights the digits from the right by 2, 3 and so on up to lMult, then back to
        // 2. It appends soma*10 % 11 % 10, so a remainder of 10 becomes 0, and later rounds
        // include the digits already appended. For 123: 16 gives 6, 1236 sums to 34 giving 0,
        // 12360 sums to 46 giving 9, and 609 is returned.
        for (n = 1; n <= maxDig; n++) {
            mult = 2;
            soma = 0;

            for (i = (str.length() - 1); i >= 0; i--) {
                soma += (Integer.parseInt(str.substring(i, i + 1)) * mult);

                if (++mult > lMult) {
                    mult = 2;
                }
            }

            str += String.valueOf(soma * 10 % 11 % 10);
        }

        return str.substring((str.length() - maxDig), str.length());

    }

    /**
     * Reads the tag off the UI thread and returns the text of the first well-known text record
     * that decodes, or null when the tag has no NDEF or no such record.
     */
    private class NdefReaderTask extends AsyncTask<Tag, Void, String> {
        private Tag tag;
        private Activity act;


        public NdefReaderTask(Tag tag, NFCActivity act) {
            this.tag = tag;
            this.act = act;
        }

        @Override
        protected String doInBackground(Tag... params) {

            Ndef ndef = Ndef.get(tag);
            if (ndef == null) {
                return null;
            }

            // The cached message is the one captured when the tag was discovered, so no connect
            // call is needed.
            NdefMessage ndefMessage = ndef.getCachedNdefMessage();

            NdefRecord[] records = ndefMessage.getRecords();
            for (NdefRecord ndefRecord : records) {
                if (ndefRecord.getTnf() == NdefRecord.TNF_WELL_KNOWN
                        && Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_TEXT)) {
                    try {
                        return readText(ndefRecord);
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "Unsupported Encoding", e);
                    }
                }
            }

            return null;
        }

        /**
         * Skips one status byte plus the language code, whose length the low six bits give. Status
         * 0x02 followed by en puts the text at offset 3, decoded as UTF-8.
         */
        private String readText(NdefRecord record) throws UnsupportedEncodingException {
			/*
			 * See NFC forum specification for "Text Record Type Definition" at 3.2.1
			 *
			 * bit_7 defines encoding
			 * bit_6 reserved for future use, must be 0
			 * bit_5..0 length of IANA language code
			 */

            byte[] payload = record.getPayload();

            // Get the Text Encoding
            String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";

            // Get the Language Code
            int languageCodeLength = payload[0] & 0x3F;

            // Get the Text
            return new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
        }

        @Override
        protected void onPostExecute(String result) {
            // A null result, meaning no readable text record, is dropped without any message.
            if (result != null) {

                if (isMELBEVELTag(result)) {
                    postNfcReadAction(result);
                } else {
                    Toast.makeText(act, "Esta não é uma TAG MELBEVEL Válida.", Toast.LENGTH_LONG).show();

                }

            }
        }
    }

}
