/*
 * Shows the sensors of every configured central in a swipe list. onCreateView puts up a
 * non-cancelable progress dialog and starts a worker thread that goes through the centrals one by
 * one. For each central it fetches ws-sensores.php from the local server, falling back to the
 * external address or the cloud copy. It then tags every sensor with that central's server ip,
 * requests status and hands the sensors to the adapter on the UI thread, and the dialog is
 * dismissed when the loop ends. The fragment also registers with HomeActivity as module status
 * listener, and onStatusReceived turns door, presence, temperature and light messages into state
 * text for the matching rows.
 */
package com.melbevel.msatoapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.melbevel.init.R;
import com.melbevel.utils.DatabaseHandler;
import com.melbevel.utils.QueryJSON;
import com.melbevel.utils.ScreenConf;

import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;

public class SensorFragment extends Fragment implements HomeActivity.ModuleStatusListener {
    private ProgressDialog dialog;
    ScreenConf sc;
    SensorListArrayAdapter sensorListArrayAdapter;
    SwipeMenuListView mListView;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.news_fragment, container, false);
        mListView = (SwipeMenuListView) linearLayout.findViewById(R.id.listView);
        // On phones the list's layout margins are set to zero; tablets keep those from the layout
        // file.
        if (!isTablet()){
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(0,0, 0, 0);
            mListView.setLayoutParams(params);
        }
        sc=(ScreenConf) getActivity().getApplication();
        dialog = ProgressDialog.show(getActivity(), "Por Favor Aguarde ...", "Carregando aplicativo ...", true);
        dialog.setCancelable(false);
        dialog.setIcon(R.drawable.logomsato);
        sensorListArrayAdapter = new SensorListArrayAdapter(getActivity());
        // The worker keeps its activity: getActivity() is null once the user has left the screen
        final Activity activity = getActivity();

        new Thread(){
            @Override
            public void run() {
                // Centrals are queried one after another. Each get() waits for its query to
                // finish, so a slow central delays all later ones.
                for (int i=0;i<sc.getCentrais();i++){
                    try {
                        String httpURL="http://"+sc.getServerip(i)+"/ws-sensores.php";
                        String json = new QueryJSON(httpURL).execute().get();
                        // local server unreachable: try the external address or the cloud
                        if (json==null||json.isEmpty()) {
                            DatabaseHandler db = new DatabaseHandler(activity);
                            HashMap<String, String> user = db.getUserDetails(i);
                            // When the local query fails, a central with no cloud_disabled value
                            // is skipped.
                            if (user.get("cloud_disabled")==null)
                                continue;
                            // The value "1" selects the external ip and web port. Any other value
                            // reads the sensor list from the cloud database under the central's
                            // mac.
                            if (user.get("cloud_disabled").equals("1")){
                                httpURL = "http://"+user.get("external_ip")+":"+user.get("web_port")+"/ws-sensores.php";
                                json = new QueryJSON(httpURL).execute().get();
                                // The retry runs only when the external query gave null and
                                // updateExternalIp returns true. It rereads external_ip from the
                                // database but keeps the earlier web_port.
                                if (json == null && sc.updateExternalIp(activity,i)){
                                    httpURL = "http://"+db.getUserDetails(i).get("external_ip")+":"+user.get("web_port")+"/ws-sensores.php";
                                    json = new QueryJSON(httpURL).execute().get();
                                }
                            }else{
                                httpURL = "https://YOUR_FIREBASE_PROJECT.firebaseio.com/Central/"+user.get("mac")+"/Sensors.json";
                                json = new QueryJSON(httpURL).execute().get();
                                Log.d("DEBUG",httpURL);
                                Log.d("DEBUG",""+json);
                            }
                        }
                        try {
                            // Each sensor is tagged with its central's server ip so
                            // onStatusReceived can match messages by sender. JSON that cannot be
                            // parsed, or no answer, skips this central.
                            if (json == null)
                                continue;
                            final JSONArray sensores = new JSONArray(json);
                            for (int j=0;j<sensores.length();j++){
                                // The tags are added before the array reaches the adapter, so
                                // every row carries ServerIp.
                                sensores.getJSONObject(j).put("ServerIp",((ScreenConf)activity.getApplication()).getServerip(i));
                            }
                            ((ScreenConf) activity.getApplication()).sendToMelbeVelSocketCentral("[REQUEST:STATUS]",i,true);
                            // i changes with the loop, so the anonymous Runnable gets its own
                            // copy.
                            int central=i;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // putSensores appends, so rows appear in the order of the
                                    // centrals.
                                    sensorListArrayAdapter.putSensores(sensores);
                                    sc.sendToMelbeVelSocketCentral("[REQUEST:STATUS]", central,false);
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }
                }
                // Reached after every central has been tried, including skipped ones; exceptions
                // caught inside the loop do not end it.
                dialog.dismiss();
            }
        }.start();
        ((HomeActivity) getActivity()).setModuleStatusListener(this);
        mListView.setAdapter(sensorListArrayAdapter);
        mListView.setDivider(null);
        mListView.setDividerHeight(0);

        return linearLayout;
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    /**
     * HONEYCOMB_MR2 is API 13, where smallestScreenWidthDp first exists; a smallest width of 600dp
     * or more counts as a tablet.
     */
    public boolean isTablet() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
                && (getResources().getConfiguration().smallestScreenWidthDp >= 600);
    }

    @Override
    public void onStatusReceived(String data, String ip) {
        // Still the home screen's listener once the user has gone to another screen: nothing to show
        if (!isAdded())
            return;
        // Every run of characters other than digits, '-' and '?' becomes a space. Example:
        // "[DOOR:2;STATE:1]" becomes " 2 1 ", which splits into "", "2" and "1", so result[1] is
        // the first number when the message starts with a non-digit.
        String[] result = data.replaceAll("[^-?0-9]+", " ").split(" ");
        Log.d("DEBUG","NO COISO "+data);
        if (data.contains("DOOR")||data.contains("PRESENCE")||data.contains("TEMP")||data.contains("LUM")) {
            // Later checks overwrite earlier ones, so when several keywords appear, LUM wins over
            // TEMP, TEMP over PRESENCE and PRESENCE over DOOR.
            String id = "";
            if (data.contains("DOOR")) {
                id = "C";
            }
            if (data.contains("PRESENCE")) {
                id = "P";
            }
            if (data.contains("TEMP")) {
                id = "T";
            }
            if (data.contains("LUM")) {
                id = "L";
            }
            // Example: DOOR with number 2 gives the code "C2", which is matched against each
            // sensor's tipo.
            final String sensorCode = id+ Integer.parseInt(result[1]);
            // Every matching row is updated; the loop does not stop at the first match.
            for (int j = 0; j < sensorListArrayAdapter.getSensores().length(); j++) {
                try {
                    if (sensorListArrayAdapter.getSensores().getJSONObject(j).getString("tipo").equals(sensorCode)
                            && sensorListArrayAdapter.getSensores().getJSONObject(j).getString("ServerIp").equals(ip)) {
                        // The state is the text between "STATE:" and the first "]", so
                        // "[DOOR:2;STATE:1]" gives "1". Temperature codes get "°C" appended.
                        final String state = data.substring(data.indexOf("STATE:") + 6, data.indexOf("]")) + ((sensorCode.charAt(0) == 'T') ? "°C" : "");
                        final int linha = j;
                        // The adapter update and its redraw are posted to the UI thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sensorListArrayAdapter.setState(state, linha);
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
