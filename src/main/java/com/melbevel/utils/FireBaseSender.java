/*
 * Sends a command to a central through the realtime database and then follows its progress.
 * processCommand pushes a new record with status 0 under Central/<mac>/CommandRequest and attaches
 * statusListener to that record's status field. The listener reacts to each change: a missing
 * status shows a permission-denied dialog whose OK button logs the user out. Status 1 waits 7 s
 * and then fetches Central/<mac>/Status.json through QueryJSON, and readStatus passes each
 * bracketed piece of that answer to HomeActivity.onSocketListen. Status 2 shows a toast. The
 * constructor must supply home and screenConf before processCommand is called, because both
 * listeners use them.
 */
package com.melbevel.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.melbevel.msatoapp.HomeActivity;

import java.util.Timer;
import java.util.TimerTask;

public class FireBaseSender{
    private long status;
    private String comando;
    private int centralNumber;
    private ScreenConf screenConf;
    String id;
    public DatabaseReference readCommandStatus;
    private String macCentral, token;

    public long getStatus () { return status; }

    public FireBaseSender(HomeActivity hm, String comando, String mac, ScreenConf screenConf, int centralNumber, String token) {
        this.home = hm;
        this.comando = comando;
        this.macCentral = mac;
        this.screenConf = screenConf;
        this.centralNumber = centralNumber;
        this.token = token;
    }

    protected int contagem = 0;

    protected HomeActivity home;

    /**
     * Each piece keeps both brackets, for example "[A][B]" gives "[A]" then "[B]", and each is
     * reported with the server IP stored for centralNumber.
     */
    private QueryJSON.QueryDone readStatus = new QueryJSON.QueryDone() {

        @Override
        public void onQueryDone(String result) {
            while (result.indexOf("[") != -1 && result.indexOf("]") != -1) {
                int i1 = result.indexOf("[");
                int i2 = result.indexOf("]");
                home.onSocketListen(screenConf.getServerip(centralNumber), result.substring(i1, i2 + 1));
                Log.d("DEBUG", result.substring(i1, i2));
                result = result.substring(i2 + 1);

            }
        }
    };

    /**
     * Stays attached after the first event, so it runs again on every status change; each change
     * to 1 schedules another delayed Status.json fetch.
     */
    ValueEventListener statusListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            Log.d("DEBUG", "IsDataSnapshotNull? " + snapshot);

            // A null value is treated as having no permission, and the method returns before
            // status is updated.
            if (snapshot.getValue() == null) {
                Log.d("DEBUG", "Null Value, You have no power here");
                screenConf.showToast(home, "Você não tem permissao para enviar comandos");
                home.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(home);
                        builder1.setCancelable(true);
                        builder1.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        home.logout();
                                    }
                                });
                        builder1.setCancelable(true);
                        builder1.setMessage("Permissão Negada");

                        AlertDialog alert11 = builder1.create();
                        alert11.show();
                    }
                });
                return;
            }

            Log.d("DEBUG", "Status:" + (Long) snapshot.getValue());
            status = (Long) snapshot.getValue();
            // The Long is narrowed to int for the switch. The '!' case is the char constant 33,
            // and it and 0 do nothing.
            switch ((int)status) {
                case 0:
                    break;
                case 1:
                    screenConf.showToast(home, "Aguardando feedback");
                    Timer tm = new Timer();
                    // The fetch runs on the Timer's own thread, 7000 ms after the status became 1.
                    tm.schedule(new TimerTask() {
                        @Override
                        public void run() {

                            String pesquisa = "https://YOUR-FIREBASE-PROJECT.firebaseio.com/Central/" + macCentral + "/Status.json";


                            new QueryJSON(pesquisa, readStatus).execute();
                        }
                    }, 7000);
                    break;
                case 2:
                    screenConf.showToast(home, "Processando comando");
                    break;
                case '!' :
                    break;
            }

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            Log.d("DEBUG", "Já foi cancelado");
        }
    };

    public void processCommand() {
        screenConf.showToast(home, "Enviando comando via Servidor Remoto");
        // Going offline and then online forces the database client to reconnect before the write.
        DatabaseReference.goOffline();
        DatabaseReference.goOnline();
        Log.d("DEBUG", "Enviando Remoto");
        DatabaseReference database = FirebaseDatabase.getInstance().getReferenceFromUrl("https://YOUR-FIREBASE-PROJECT.firebaseio.com/Central/" + macCentral + "/CommandRequest");
        DatabaseReference mensageToSend = database.push();


        Log.d("DEBUG", "Token definido: " + (token != null));
        mensageToSend.setValue(new FireBaseClass(comando, 0, token));
        // The key generated by push identifies this request and forms the status path that is
        // watched next.
        id = mensageToSend.getKey();

        readCommandStatus = FirebaseDatabase.getInstance().getReferenceFromUrl("https://YOUR-FIREBASE-PROJECT.firebaseio.com/Central/" + macCentral + "/CommandRequest/" + id + "/status");
        readCommandStatus.addValueEventListener(statusListener);
        Timer t = new Timer();
        // Runs reschedule with this sender 15000 ms after the command was sent.
        t.schedule(new reschedule(this), 15000);


    }

}
