/*
 * Handles geofence transition intents by matching each triggered geofence's request id against the
 * locations saved in Location.txt for every central in the ScreenConf application object. Before
 * the search it refreshes that object from screenconf.txt. A match must be active, inside its time
 * window and allowed today. A match then either posts a notification whose Yes and No buttons
 * broadcast to MyBroadcastReceiver, or sends the scenario straight to the central's socket.
 * Exceptions steer the search: UtilsFailureException or JSONException skips the geofence, and a
 * plain Exception ends the search at a match.
 */
package com.melbevel.utils;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.melbevel.init.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundService extends IntentService {

    /**
     * Action names for the two notification buttons, which let MyBroadcastReceiver tell the
     * answers apart.
     */
    public static final String YES_ANSWER = "YesAnswer";
    public static final String NO_ANSWER = "NoAnswer";
    /**
     * Extra keys on the Yes intent: the scenario in braces, the central's index and the central's
     * server address.
     */
    public static final String EXTRA_COMMAND = "COMMAND";
    public static final String EXTRA_CENTRAL = "centralNumber";
    public static final String EXTRA_CENTRALIP = "centralNumberIp";

    String[] ObjectID = new String[1];

    public BackgroundService() {
        // IntentService uses this name for its worker thread.
        super("Data Colection Service");

        ObjectID[0] = "WFVd8ZNrpE";
    }

    /**
     * Runs on the IntentService worker thread, which handles one intent at a time.
     */
    protected void onHandleIntent(Intent intent) {

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // An errored event is only logged, and no location is looked up.
        if (geofencingEvent.hasError()) {
            Log.d("DEBUG", "ERROR");

        } else {
            int transitionType = geofencingEvent.getGeofenceTransition();
            // Enter, exit and dwell are all handled the same way, so the transition type does not
            // change which scenario runs.
            if (transitionType == Geofence.GEOFENCE_TRANSITION_EXIT || transitionType == Geofence.GEOFENCE_TRANSITION_ENTER || transitionType == Geofence.GEOFENCE_TRANSITION_DWELL) {

                List<Geofence> triggList = geofencingEvent.getTriggeringGeofences();
                getGeofenceTransitionDetails(this, transitionType, triggList);


                PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);


                NotificationManager notificationManager = (NotificationManager) getApplicationContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE);


                // Built once, before the loop, so every notification from this event shares its
                // icon and title.
                NotificationCompat.Builder Mybuilder = new NotificationCompat.Builder
                        (getApplicationContext())
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle("MELBEVEL");

                // Relies on the application class being ScreenConf; any other class throws
                // ClassCastException here.
                ScreenConf screenConf = (ScreenConf) getApplication();
                screenConf.setContext(getApplicationContext());

                // Empty when the file cannot be read or is not valid JSON, including the empty file
                // created on first run.
                JSONObject savedLocal = loadInputs();
                // Reloads the central list so that getCentrais, getServerip and getServerNome
                // reflect the saved configuration before the search.
                readLocalScreenConf();
                Log.d("DEBUG", "ALALAL");

                // Each triggered geofence is handled on its own, and a failure skips only that
                // geofence through continue.
                for (Geofence geofence : triggList) {

                    String scenario = "";
                    String localGeo = geofence.getRequestId();

                    Log.d("DEBUG", "HERE" + localGeo);

                    // index of the central whose location matched; equals the central count when none matched
                    int i = 0;
                    boolean notificar = false;

                    try {
                        for(; i < screenConf.getCentrais(); i++){

                            // Locations are keyed by each central's server address; a central
                            // without locations is passed over.
                            JSONArray location = savedLocal.optJSONArray(screenConf.getServerip(i));

                            for(int j = 0; location != null && j < location.length(); j++){
                                // getString throws JSONException when a field is missing, which
                                // skips the whole geofence.
                                if (location.getJSONObject(j).getString("location_nome").equals(localGeo)){
                                    scenario = location.getJSONObject(j).getString("location_cenarios");
                                    int diasDaSemana = location.getJSONObject(j).getInt("location_diasDaSemana");

                                    boolean ativo = location.getJSONObject(j).getBoolean("location_ativo");

                                    if (!ativo){
                                        Log.d("DEBUG", "Nao ativo");
                                        // An inactive match ends the search for this geofence;
                                        // later centrals are not tried.
                                        throw new UtilsFailureException();
                                    }

                                    Calendar c = Calendar.getInstance();

                                    // Both bounds are exclusive: with inicio "08:00" and fim
                                    // "18:00", a time of 12:30 passes, but exactly 08:00 fails
                                    // because ini.before(hora) is false.
                                    try{
                                        String fim = location.getJSONObject(j).getString("location_fim");
                                        String inicio = location.getJSONObject(j).getString("location_inicio");
                                        Date hora = parseDate(c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE));
                                        Date ini= parseDate(inicio);
                                        Date end= parseDate(fim);
                                        if (!ini.before(hora) || !end.after(hora)){
                                            Log.d("DEBUG", "Fora de hora");
                                            throw new UtilsFailureException();
                                        }
                                    }
                                    catch (UtilsFailureException ex){ throw ex; }
                                    catch (Exception ex){}

                                    int day_of_week = c.get(Calendar.DAY_OF_WEEK);

                                    // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so bit 0 is
                                    // Sunday. For example, a mask of 62 (0111110) allows Monday to
                                    // Friday: on Wednesday (4) it tests bit 3, value 8, which is
                                    // set.
                                    if ((diasDaSemana & (1 << (day_of_week - 1))) == 0) {
                                        Log.d("DEBUG", "nao hoje");
                                        throw new UtilsFailureException();
                                    }

                                    // Decides between asking the user and sending the scenario at
                                    // once.
                                    notificar = location.getJSONObject(j).getBoolean("location_notificar");

                                    // leaves both loops with i still pointing at the matched central
                                    throw new Exception();
                                }
                            }

                        }
                    } catch (JSONException e) {
                        // A malformed location entry or a missing field skips this geofence.
                        e.printStackTrace();
                        continue;
                    } catch (UtilsFailureException e) {
                        continue;
                    } catch (Exception ex){}

                    // Reached after a match, or when no central matched. In the second case
                    // notificar is false and i equals the central count, so neither branch runs.
                    if (notificar){

                        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                        bigTextStyle.setBigContentTitle("MELBEVEL");
                        // Uses the matched central's name, taken through the index i that was left
                        // over from the search.
                        bigTextStyle.bigText("Você está próximo da(o) \"" + screenConf.getServerNome(i) + "\". Deseja ativar os cenários determinados?");

                        Mybuilder.setStyle(bigTextStyle);

                        Mybuilder.setDefaults(Notification.DEFAULT_ALL);

                        Intent yesIntent = new Intent(this, MyBroadcastReceiver.class);
                        yesIntent.setAction(YES_ANSWER);

                        // The stored scenario text is wrapped in braces before it is sent.
                        yesIntent.putExtra(EXTRA_COMMAND, "{" + scenario + "}");
                        yesIntent.putExtra(EXTRA_CENTRAL, i);
                        yesIntent.putExtra(EXTRA_CENTRALIP, screenConf.getServerip(i));

                        // The Yes and No intents share request code 12345 but differ by action, so
                        // they are distinct PendingIntents. FLAG_UPDATE_CURRENT puts the latest
                        // scenario's extras into an existing Yes intent.
                        PendingIntent pendingYesIntent = PendingIntent.getBroadcast(this,
                                12345, yesIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        Mybuilder.addAction(R.drawable.ic_ok, "Sim", pendingYesIntent);

                        Intent noIntent = new Intent(this, MyBroadcastReceiver.class);
                        noIntent.setAction(NO_ANSWER);

                        PendingIntent pendingNoIntent = PendingIntent.getBroadcast(this,
                                12345, noIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        Mybuilder.addAction(R.drawable.ic_no, "Não", pendingNoIntent);

                        // A fixed id of 2 means each new notification replaces the one still
                        // shown.
                        notificationManager.notify(2, Mybuilder.build());
                    }
                    else if (i < screenConf.getCentrais()){
                        screenConf.sendToMelbeVelSocketCentral("{" + scenario + "}" , i, true);
                    }
                }

            }
        }
    }

    /**
     * Joins the request ids with ", ", so "A" and "B" become "A, B".
     */
    private String getGeofenceTransitionDetails(Context context, int transitionType, List<Geofence> triggeringGeofences) {
        getTransitionString(transitionType);

        ArrayList triggeringGeofencesIdsList = new ArrayList();
        for (Geofence geofence : triggeringGeofences) {
            triggeringGeofencesIdsList.add(geofence.getRequestId());
        }
        String triggeringGeofencesIdsString = TextUtils.join(", ", triggeringGeofencesIdsList);

        return triggeringGeofencesIdsString;
    }

    /**
     * Opens Location.txt and creates it empty when it is missing. It reads the bytes reported as
     * available and parses them as one JSON object. A read or parse failure returns an empty
     * object.
     */
    private JSONObject loadInputs() {
        JSONObject savedLocal = new JSONObject();
        FileInputStream fin = null;
        try {
            fin = getApplication().openFileInput("Location.txt");
        } catch (FileNotFoundException e) {
            try {
                getApplication().openFileOutput("Location.txt", MODE_PRIVATE).close();
                fin = getApplication().openFileInput("Location.txt");
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // available() is used as the file size, so the whole file is read in a single call.
            byte[] fileBytes = new byte[fin.available()];
            fin.read(fileBytes);
            String savedJSON = new String(fileBytes);
            return new JSONObject(savedJSON);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return savedLocal;
    }

    public void readLocalScreenConf() {
        try {
            FileInputStream fin = openFileInput("screenconf.txt");
            byte[] fileBytes = new byte[fin.available()];
            while (fileBytes.length > 0 && fin.read(fileBytes) != -1) ;
            String JSONString = new String(fileBytes);

            fin.close();
            JSONObject screenConfiguration = new JSONObject(JSONString);
            ScreenConf screenConf = (ScreenConf) getApplication();
            screenConf.setData(screenConfiguration);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("DEBUG", "INVALID JSON");
        } catch (Exception e) {
            // A missing screenconf.txt ends here and leaves the previous ScreenConf data in place.
            e.printStackTrace();
        }
    }

    /**
     * Any transition other than enter or exit falls into the default case.
     */
    private String getTransitionString(int transitionType) {
        switch (transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:

                return "Enter";
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return "EXIT";
            default:
                return "DWREL";
        }
    }

    /**
     * Parses an "HH:mm" string onto the epoch day, so only the time of day is compared. A string
     * that cannot be parsed becomes Date(0).
     */
    private Date parseDate(String date) {
        try {
            return new SimpleDateFormat("HH:mm", Locale.US).parse(date);
        } catch (java.text.ParseException e) {
            return new Date(0);
        }
    }
}
