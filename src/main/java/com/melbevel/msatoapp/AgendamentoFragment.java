/*
 * Loads scheduled automations from every configured central on a background thread, flattens them
 * into parallel lists, and shows them in a swipeable list with a delete action. Each central is
 * tried first at its stored server IP. Depending on stored account data, it is then tried at an
 * external address, through an asynchronous FireBaseReader, or through a Parse query, and results
 * land in remoteSchedules keyed by server IP. A counter shared by the loading thread and the
 * reader callbacks decides which of them builds the adapter and dismisses the progress dialog.
 * Tapping a row, or choosing a central after pressing the add button, opens EditScheduleFragment
 * with that schedule's JSON.
 */
package com.melbevel.msatoapp;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.melbevel.init.EditScheduleFragment;
import com.melbevel.init.R;
import com.melbevel.utils.DatabaseHandler;
import com.melbevel.utils.FireBaseReader;
import com.melbevel.utils.ScreenConf;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AgendamentoFragment extends Fragment {

    static SwipeMenuListView lista;

    SimpleCursorAdapter mAdapter;
    /**
     * titles, days, active, times and completeJson are appended together by putInTheList and the
     * demonstration loop, one entry per schedule, and handed to the adapter; a row's list position
     * is used to index completeJson for edit and delete.
     */
    ArrayList<String> titles;
    ArrayList<Integer> days;
    ArrayList<Boolean> active;
    ArrayList<String> times;
    ArrayList<String> completeJson;
    /**
     * Maps each central's server IP to that central's schedule object, whose keys are slot strings
     * such as "01". The add button later scans it for a free slot, so it is null before the
     * loading thread starts and holds only centrals that answered.
     */
    JSONObject remoteSchedules = null;
    static FloatingActionButton btAddAgend;
    LinearLayout rootLayout;
    CoordinatorLayout coordinator;
    ProgressDialog dialog;
    Activity activity;
    ScreenConf screenConf;
    /**
     * Milliseconds the loading thread sleeps before fetching; setDelayToLoad must be called before
     * onCreateView, because the thread reads it once when it starts.
     */
    int delay = 0; // delay de carregamento dos agendamentos
    String justToGetRemoteSchedule;
    /**
     * Count of pending loaders: the thread counts itself as 1 and adds one per FireBaseReader
     * request, and each finisher decrements it. Whichever finisher reaches 0 builds the adapter.
     * E.g. two cloud centrals take it from 1 to 3; if both callbacks land first it goes 3, 2, 1
     * and the thread's own decrement reaches 0.
     */
    int waitingForAsync;

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        titles = new ArrayList<>();
        days = new ArrayList<>();
        active = new ArrayList<>();
        times = new ArrayList<>();
        completeJson = new ArrayList<>();

        // The dialog is not cancelable and is dismissed only where the pending counter reaches
        // zero, so it covers the screen until loading ends.
        dialog  = ProgressDialog.show(getActivity(),"Por Favor Aguarde ...",
                "Carregando aplicativo ...", true);
        dialog.setCancelable(false);
        dialog.setIcon(R.drawable.logomsato);

        activity = getActivity();

        screenConf = (ScreenConf) getActivity().getApplication();

        coordinator = (CoordinatorLayout) inflater.inflate(R.layout.schedule_fragment,container,false);

        rootLayout = (LinearLayout) coordinator.findViewById(R.id.schedule_root_layout);

        lista = (SwipeMenuListView) rootLayout.findViewById(R.id.Schedule_layout);

        btAddAgend = (FloatingActionButton) coordinator.findViewById(R.id.fab);

        btAddAgend.setOnClickListener(thisOnClick);

        // Network, database and Parse calls run here, off the UI thread; list updates reach the UI
        // only through createAdapter.
        Thread t = new Thread(){
            @Override
            public void run() {
                setPriority(Thread.MIN_PRIORITY);

                remoteSchedules = new JSONObject();
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Set before any FireBaseReader request is made, so an early callback cannot drive
                // the counter to zero while centrals are still being queried.
                waitingForAsync = 1;
                if(!screenConf.isDemonstrationMode()) {

                    // Tries each central in turn; schedInMemory stays null when every route for
                    // that central fails, and that central is then left out of remoteSchedules.
                    for(int c = 0; c < ((HomeActivity)activity).centrais; c++){

                        Log.d("DEBUG", "Buscando agendamento from " +((ScreenConf) activity.getApplication()).getServerip(c));
                        String url = "http://"+((ScreenConf) activity.getApplication()).getServerip(c)+"/ws-agendamento.php";
                        // First attempt uses the central's stored server IP; a null result means
                        // no answer and triggers the fallbacks below.
                        String schedInMemory = screenConf.httpGet(url);
                        if(schedInMemory == null){


                            DatabaseHandler db = new DatabaseHandler(activity);
                            HashMap<String, String> centralData = db.getUserDetails(c);
                            // The stored cloud_disabled flag chooses the fallback: "1" means reach
                            // the central directly at external_ip:web_port, any other value means
                            // read from the cloud by MAC, and no value at all means query Parse.
                            if(centralData.get("cloud_disabled") != null){
                                if (centralData.get("cloud_disabled").equals("1")) {
                                    url = "http://" + centralData.get("external_ip") + ":" + centralData.get("web_port") + "/ws-agendamento.php";
                                    schedInMemory = screenConf.httpGet(url);
                                    Log.d("DEBUG", "Sched:" + schedInMemory);
                                    Log.d("DEBUG", "URL:" + url);
                                    if (schedInMemory == null) { // try to update external ip
                                        // After a successful address refresh the row is read from
                                        // the database again, because centralData still holds the
                                        // old external_ip.
                                        if (screenConf.updateExternalIp(activity, c)) {
                                            url = "http://" + db.getUserDetails(c).get("external_ip") + ":" + centralData.get("web_port") + "/ws-agendamento.php";
                                            schedInMemory = screenConf.httpGet(url);
                                        }
                                    }
                                } else {
                                    // This read finishes asynchronously, so schedInMemory stays
                                    // null here and the callback itself stores the result in
                                    // remoteSchedules and adds its rows.
                                    waitingForAsync++;
                                    final int centralNumber = c;
                                    String centralMacAddress = centralData.get("mac");
                                    String address = "https://firebase-app.example/Central/" + centralMacAddress + "/Schedules";
                                    FireBaseReader fireBaseReader = new FireBaseReader(address);

                                    fireBaseReader.read(new FireBaseReader.FireBaseReaderListenner() {
                                        @Override
                                        public void onRead(String json) {
                                            Log.d("DEBUG", "Lido:" + json);
                                            waitingForAsync--;

                                            try {
                                                JSONObject auxSchedule = new JSONObject(json);
                                                remoteSchedules.put(screenConf.getServerip(centralNumber), auxSchedule);
                                                // Called from the callback's thread while the loader
                                                // may also be adding rows, which is why putInTheList
                                                // is synchronized.
                                                putInTheList(centralNumber, auxSchedule);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            if(waitingForAsync == 0){
                                                createAdapter();
                                                dialog.dismiss();
                                            }
                                        }
                                    });

                                }
                            }
                            else {
                                // Blocking Parse lookup by the stored schedule_id; on
                                // ParseException schedInMemory stays null and the central is
                                // skipped.
                                justToGetRemoteSchedule = null;
                                ParseQuery query = ParseQuery.getQuery("Schedule");
                                try {
                                    String id = db.getUserDetails(c).get("schedule_id");
                                    schedInMemory = query.get(id).getJSONObject("schedule").toString();
                                    Log.d("DEBUG", "Going to Remote");
                                    Log.d("DEBUG", schedInMemory);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Parsed text is stored under the central's server IP so the second pass
                        // and the add button can find it; text that fails to parse is logged and
                        // dropped.
                        if(schedInMemory != null)
                            try {
                                JSONObject resultado = new JSONObject(schedInMemory);
                                remoteSchedules.put(((ScreenConf) activity.getApplication()).getServerip(c), resultado);
                        } catch (JSONException e) {
                                e.printStackTrace();
                            }
                    }
                }
                else {
                    try {
                        remoteSchedules = new JSONObject("{\"0.0.0.0\":{\"02\":{\"agend_linha\":\"2\",\"agend_id\":\"59\",\"agend_date\":null,\"agend_time\":\"18:30:00\",\"agend_diasemana\":\"62\",\"agend_cenario\":\"Fim Trabalho;Cinema\",\"agend_ativo\":\"1\",\"agend_nome\":\"Fim do trabalho\",\"agend_notificar\":\"1\"},\"01\":{\"agend_linha\":\"1\",\"agend_id\":\"66\",\"agend_date\":null,\"agend_time\":\"07:30:00\",\"agend_diasemana\":\"62\",\"agend_cenario\":\"Inicio Trabalho\",\"agend_ativo\":\"1\",\"agend_nome\":\"Inicio Trabalho\",\"agend_notificar\":\"1\"}}}");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Second pass turns each stored central's schedules into rows; a central missing
                // from remoteSchedules throws JSONException here and contributes nothing.
                if(!screenConf.isDemonstrationMode()) {
                    for (int c = 0; c < ((HomeActivity) activity).centrais; c++) {

                        try {
                            JSONObject auxSchedule = remoteSchedules.getJSONObject(((ScreenConf) activity.getApplication()).getServerip(c));
                            putInTheList(c, auxSchedule);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }
                else{// DEMONSTRATION MODE
                        // Reads only slots 01 and 02, which match the demonstration data, tagging
                        // each with server 0's IP.
                        for (int j = 1; j <= 2; j++) {

                            try {
                                JSONObject agendamento = remoteSchedules.getJSONObject(((ScreenConf) activity.getApplication()).getServerip(0)).getJSONObject("0" + j);
                                agendamento.put("agend_ip", ((ScreenConf) activity.getApplication()).getServerip(0));
                                try {
                                    titles.add(agendamento.getString("agend_nome"));
                                    try {
                                        days.add(agendamento.getInt("agend_diasemana"));
                                    } catch (JSONException e) {
                                        days.add(0);
                                    }
                                    Boolean status = false;
                                    if (agendamento.getString("agend_ativo").equals("1"))
                                        status = true;
                                    else
                                        status = false;
                                    active.add(status);
                                    completeJson.add(agendamento.toString());
                                    times.add(agendamento.getString("agend_time"));


                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                }
                // Releases the thread's own count taken at the start; if no cloud reads are still
                // pending, this is where the list gets built.
                waitingForAsync -- ;
                if(waitingForAsync == 0){
                    createAdapter();
                    dialog.dismiss();
                }
            }
        };

        t.start();

        lista.setOnItemClickListener(thisClickListener);
        lista.setOnMenuItemClickListener(thisMenuClickListener);
        lista.setMenuCreator(creator);

        return coordinator;
    }

    /**
     * Adds one row per schedule found in a central's schedule object, tagging each with agend_ip
     * so edit and delete know which central owns it. Slot keys are "0" followed by j, for j from 0
     * to 29; e.g. j = 3 gives "03". A missing key throws and is skipped silently. Synchronized
     * because the loading thread and FireBaseReader callbacks both append to the same lists.
     */
    private synchronized void putInTheList(int centralNumber, JSONObject remoteSchedule){

        for (int j = 0; j < 30; j++) {

            try {
                 JSONObject agendamento = remoteSchedule.getJSONObject("0"+j);
                agendamento.put("agend_ip", ((ScreenConf) activity.getApplication()).getServerip(centralNumber));
                try {
                    titles.add(agendamento.getString("agend_nome"));
                    try {
                        // A missing or non-numeric agend_diasemana is stored as 0, while e.g. "62"
                        // becomes 62.
                        days.add(agendamento.getInt("agend_diasemana"));
                    } catch (JSONException e) {
                        days.add(0);
                    }
                    Boolean status = false;
                    // Only the string "1" counts as active; any other value, including "0", gives
                    // false.
                    if (agendamento.getString("agend_ativo").equals("1"))
                        status = true;
                    else
                        status = false;
                    active.add(status);
                    completeJson.add(agendamento.toString());
                    times.add(agendamento.getString("agend_time"));

                } catch (JSONException e) {

                    e.printStackTrace();
                }
            } catch (JSONException f) {

            }
        }
    }

    /**
     * Wraps the current list contents in an adapter and installs it on the UI thread, since this
     * is reached from the loading thread or a reader callback.
     */
    private void createAdapter(){
        final ScheduleSimpleItemManager sa = new ScheduleSimpleItemManager(activity,
                titles, days, active, times, completeJson);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lista.setAdapter(sa);
            }
        });

    }

    SwipeMenuListView.OnMenuItemClickListener thisMenuClickListener =  new SwipeMenuListView.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(int position, com.baoyz.swipemenulistview.SwipeMenu menu, int index) {
            // Index 0 is the only item the menu creator adds: the delete button.
            switch (index) {
                case 0:

                    if(!screenConf.isDemonstrationMode()) {

                        try {
                            JSONObject toDelete = new JSONObject(completeJson.get(position));
                            // The central removes a schedule by its slot number, e.g. agend_linha
                            // "2" gives [removeschedule:2]; the target central is resolved from
                            // the row's agend_ip.
                            String comando = "[removeschedule:" + toDelete.getString("agend_linha") + "]";
                            ScreenConf sc = (ScreenConf) getActivity().getApplication();
                            sc.sendToMelbeVelSocketCentral(comando, sc.getCentralNumber(toDelete.getString("agend_ip")), true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Replacing this fragment with a fresh instance reloads every central's
                        // schedules, so the list reflects the deletion.
                        FragmentTransaction lastTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        AgendamentoFragment f = new AgendamentoFragment();
                        lastTransaction.replace(R.id.linear_fragment, f);
                        lastTransaction.commit();
                    }
                    else{
                        Toast.makeText(getActivity(),"Não é possivel deletar em modo de demonstração",Toast.LENGTH_SHORT).show();
                    }

                    break;
            }
            return false;
        }
    };

    AdapterView.OnItemClickListener thisClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View arg1, int position,
                                long id) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            try {

                // completeJson holds the row's full schedule, including agend_ip, which selects
                // the scenes and nicknames offered by the editor.
                JSONObject agendamento = new JSONObject(completeJson.get(position));

                EditScheduleFragment fragment = EditScheduleFragment.newInstance(completeJson.get(position), screenConf.getCenarios(agendamento.getString("agend_ip"),getActivity()), screenConf.getApelidos(agendamento.getString("agend_ip"),getActivity()));

                // The editor is shown in its own container while the list and the add button are
                // hidden.
                activity.findViewById(R.id.Schedule__linearlayout).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.Schedule_layout).setVisibility(View.GONE);

                transaction.replace(R.id.Schedule__linearlayout, fragment);
                transaction.commit();
                btAddAgend.setVisibility(View.GONE);
            } catch (JSONException e) {

            }
        }
    };



    SwipeMenuCreator creator = new SwipeMenuCreator() {

        @SuppressLint("NewApi")
        @Override
        public void create(SwipeMenu menu) {
            SwipeMenuItem deleteItem = new SwipeMenuItem(activity);
            deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                    0x3F, 0x25)));
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            try {
                display.getSize(size);
            }
            catch (java.lang.NoSuchMethodError ex){
                size.x = display.getWidth();
                size.y = display.getHeight();
            }
            // The delete button is 15% of the screen width, e.g. 162 px on a screen 1080 px wide.
            deleteItem.setWidth((int) (size.x * 0.15));
            deleteItem.setIcon(R.drawable.ic_delete);
            menu.addMenuItem(deleteItem);
        }
    };

    View.OnClickListener thisOnClick = new  View.OnClickListener(){

        @Override
        public void onClick(View v) {
            // enderecos and names are filled in the same order, so the position picked from names
            // indexes the matching server IP.
            final int n_centrais = screenConf.getCentrais();
            final CharSequence[] enderecos = new CharSequence[n_centrais];
            final CharSequence[] names = new CharSequence[n_centrais];
            for( int i = 0; i < n_centrais; i ++){
                enderecos[i]= screenConf.getServerip(i);
                names[i] = screenConf.getServerNome(i);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Selecione a Central onde o Agendamento será Salvo");

            DialogInterface.OnClickListener thisOnChoiceList = new DialogInterface.OnClickListener() {
                public  void revealAddButton(final DialogInterface dialog, int which){
                    // get the center for the clipping circle
                    int[] location = new int[2];
                    btAddAgend.getLocationInWindow(location);

                    int cx = btAddAgend.getWidth()/2;
                    int cy = btAddAgend.getHeight()/2;

                    btAddAgend.setLayoutParams(new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

                    // create the animator for this view (the start radius is zero)
                    Animator anim =
                            ViewAnimationUtils.createCircularReveal(btAddAgend, coordinator.getWidth()/2, coordinator.getHeight()/2, 0, coordinator.getWidth());
                    anim.setDuration(5000);


                    // start the animation
                    anim.start();
                }

                public void onClick(final DialogInterface dialog, int which) {
                    String selectedCentral = (String) enderecos[which];
                    Log.d("selectedCentral",selectedCentral+" "+ which);
                    dialog.dismiss();

                    FragmentTransaction lastTransaction = getActivity().getSupportFragmentManager().beginTransaction();

                    // Template for a new schedule. Only agend_ip, agend_ativo and later
                    // agend_linha end up with values, because org.json's put with a null value
                    // removes the key instead of storing null.
                    JSONObject toCreate = new JSONObject();

                    try {
                        toCreate.put("agend_ip",selectedCentral);
                        toCreate.put("agend_diasemana",null);
                        toCreate.put("agend_ativo","1");

                        toCreate.put("agend_id",null);
                        toCreate.put("agend_time",null);
                        toCreate.put("agend_nome",null);
                        toCreate.put("agend_cenario",null);
                        toCreate.put("agend_notificar",null);
                        // Without that central's loaded schedules no free slot can be found, so
                        // the editor is not opened.
                        if(remoteSchedules == null || remoteSchedules.optJSONObject(selectedCentral) == null) {
                            Toast.makeText(getActivity(), "Não foi possivel recuperar os dados do agendamento", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        boolean full = true;
                        // Takes the first empty slot counting up from "01"; e.g. with 01 and 02
                        // taken, agend_linha becomes "03".
                        for(int i = 1; i <= 30; i++){

                            if(remoteSchedules.getJSONObject(selectedCentral).isNull("0"+i)){
                                toCreate.put("agend_linha","0"+i);
                                full = false;
                                break;
                            }

                        }
                        // full stays true only when every one of the 30 slot checks found an
                        // existing entry.
                        if(full){
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Não foi possível agendar, esta central já atingiu o limite de agendamentos.");
                            AlertDialog limitDialog= builder.create();
                            limitDialog.show();

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    EditScheduleFragment fragment = EditScheduleFragment.newInstance(toCreate.toString(),
                            screenConf.getCenarios(selectedCentral, getActivity()),
                            screenConf.getApelidos(selectedCentral, getActivity()));

                    activity.findViewById(R.id.Schedule__linearlayout).setVisibility(View.VISIBLE);
                    activity.findViewById(R.id.Schedule_layout).setVisibility(View.GONE);

                    btAddAgend.setVisibility(View.GONE);

                    lastTransaction.replace(R.id.Schedule__linearlayout, fragment);
                    lastTransaction.commit();

                }
            };

            // Nothing is preselected (-1); picking an entry calls the choice listener's onClick
            // with its position.
            builder.setSingleChoiceItems(names , -1, thisOnChoiceList);

            AlertDialog dialog= builder.create();

            dialog.show();
        }
    };

    public void setDelayToLoad(int delay){
        this.delay = delay;
    }

    private String readScheduleViaFireBase(String mac){
        new FireBaseReader("https://firebase-app.example/Central/"+mac+"/Schedules");

        return "null";
    }

}
