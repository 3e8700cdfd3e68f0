/*
 * Edits one saved location entry, shown as a form, and saves it back into the app's "Location.txt"
 * store. newInstance packs the entry JSON, the list of scenario names and an optional list
 * position into the arguments, and onCreateView fills the time pickers, weekday buttons, name
 * field, notify box and scenario label from them. The scenario dialog and the save handler share
 * the parsed entry, the scenario array and the selection flags kept in fields. Saving writes the
 * form into the entry, stores it under its "location_ip" key, registers a 250 m entry geofence
 * around the central's coordinates and returns to LocationFragment.
 */
package com.melbevel.init;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.melbevel.msatoapp.LocationFragment;
import com.melbevel.utils.BackgroundService;
import com.melbevel.utils.ScreenConf;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditLocationFragment extends Fragment implements View.OnClickListener,DialogInterface.OnClickListener,ResultCallback<Status>{

    private static final String JSON_POSITIONS ="jsonPosition";
    private static final String JSON_EXTRA = "jsonInformation";
    private static final String JSON_CENARIOS = "jsonCenas";

    /**
     * Parsed entry from the arguments; it is filled in onCreateView, changed in place on save and
     * written into the file as is.
     */
    JSONObject describeJson;
    JSONArray cenarios;

    TimePicker initInterval;
    TimePicker endInterval;
    EditText et;
    ScrollView scrollView;
    CheckBox useInterval;
    CheckBox useWeekDay;
    CheckBox notificar;
    TextView spin;
    ImageButton[] diasdasemana;
    ArrayList<Geofence> mgeo;
    ScreenConf sc;
    int position;

    LinearLayout lin;

    String json;

    /**
     * One flag per scenario in cenarios, by the same index; it is set from the entry, changed by
     * the dialog's Ok button and read on save.
     */
    boolean cenariosSelecionados[];

    public static EditLocationFragment newInstance(String jsonInformation, String jsonCenas){
        // A position of -1 makes the save append the entry rather than overwrite one.
        return EditLocationFragment.newInstance(jsonInformation,jsonCenas,-1);
    }

    public static EditLocationFragment newInstance(String jsonInformation, String jsonCenas,int position) {
        EditLocationFragment el = new EditLocationFragment();
        Bundle args = new Bundle();
        args.putString(JSON_EXTRA, jsonInformation);
        args.putString(JSON_CENARIOS, jsonCenas);
        args.putInt(JSON_POSITIONS,position);
        el.setArguments(args);
        return el;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The ScrollView is the fragment's root, and every later findViewById goes through it.
        scrollView = (ScrollView)inflater.inflate(R.layout.fragment_edit_location,null);
        diasdasemana = new ImageButton[7];
        // The Application object is cast to ScreenConf, which supplies demo mode, central
        // versions, coordinates and the Google API client used on save.
        sc = (ScreenConf) getActivity().getApplication();
        position = getArguments().getInt(JSON_POSITIONS);

        String tmp = getArguments().getString(JSON_EXTRA);

        initInterval = (TimePicker) scrollView.findViewById(R.id.init_timer_picker);
        endInterval = (TimePicker) scrollView.findViewById(R.id.end_timer_picker);
        initInterval.setIs24HourView(true);
        endInterval.setIs24HourView(true);

        useInterval = (CheckBox) scrollView.findViewById(R.id.use_intervalo);
        // The listener is attached before the setChecked calls further down, so those calls also
        // enable or disable the pickers to match the saved entry.
        useInterval.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    scrollView.findViewById(R.id.init_timer_picker).setEnabled(true);
                    scrollView.findViewById(R.id.end_timer_picker).setEnabled(true);
                }else{
                    scrollView.findViewById(R.id.init_timer_picker).setEnabled(false);
                    scrollView.findViewById(R.id.end_timer_picker).setEnabled(false);
                }
            }
        });

        useWeekDay = (CheckBox) scrollView.findViewById(R.id.use_dia_da_semana);
        // Enables or disables the first seven children of button_layout, which are treated as the
        // weekday buttons in bit order 0 to 6.
        useWeekDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    for (int u=0;u<7;u++){
                        ImageButton ib = (ImageButton) ((LinearLayout)scrollView.findViewById(R.id.button_layout)).getChildAt(u);
                        ib.setEnabled(true);
                    }
                }else{
                    for (int u=0;u<7;u++){
                        ImageButton ib = (ImageButton) ((LinearLayout)scrollView.findViewById(R.id.button_layout)).getChildAt(u);
                        ib.setEnabled(false);
                    }
                }
            }
        });


        // Any JSONException in this block, such as a missing "location_notificar", jumps to the
        // catch and skips the rest of the setup, including the weekday buttons, the name, the
        // scenario label and the Alterar button.
        try{
            cenarios = new JSONArray(getArguments().getString(JSON_CENARIOS));
            // Sized from the scenario list so the indexes match cenarios and the dialog's item
            // positions.
            cenariosSelecionados = new boolean[cenarios.length()];

            describeJson = new JSONObject(tmp);
            notificar = (CheckBox) scrollView.findViewById(R.id.notificar);
            if(describeJson.getBoolean("location_notificar")){
                notificar.setChecked(true);
            }else{
                notificar.setChecked(false);
            }
            // 0b01111111 (127) has all seven day bits set, which stands for no weekday limit, so
            // the checkbox starts unchecked while the buttons still show every day as selected.
            if(describeJson.getInt("location_diasDaSemana")==0b01111111){
                useWeekDay.setChecked(false);
                for (int y=0;y<7;y++){
                    diasdasemana[y] = (ImageButton) ((LinearLayout)scrollView.findViewById(R.id.button_layout)).getChildAt(y);
                    /*
                        Seleciona os dias salvos para o botao
                     */
                    try {
                        // Bit y gives button y; for example a saved value of 5 (0b101) selects
                        // buttons 0 and 2 only.
                        if ((describeJson.getInt("location_diasDaSemana") & (1 << (y))) != 0) {
                            diasdasemana[y].setSelected(true);
                        }
                    }catch (JSONException me){
                        //nunca nao existir
                    }
            /*
                Coloca o onclick para todos os botoes
             */
                    diasdasemana[y].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ImageButton ib = (ImageButton)v;
                            // Each press flips the button's selected state, and that state is what
                            // the save reads back into the bitmask.
                            ib.setSelected(!v.isSelected());
                        }
                    });
                }
            }else{
                useWeekDay.setChecked(true);
                for (int y=0;y<7;y++){
                    diasdasemana[y] = (ImageButton) ((LinearLayout)scrollView.findViewById(R.id.button_layout)).getChildAt(y);
                    /*
                        Seleciona os dias salvos para o botao
                     */
                    try{
                        if((describeJson.getInt("location_diasDaSemana")& (1<<(y))) != 0) {
                            diasdasemana[y].setSelected(true);
                        }
                    }catch (JSONException me){
                        Log.d("DEBUG","EXCEPTION");
                    }
            /*
                Coloca o onclick para todos os botoes
             */
                    diasdasemana[y].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ImageButton ib = (ImageButton)v;
                            ib.setSelected(!v.isSelected());
                        }
                    });
                }
            }

            // A missing "location_nome" leaves the field empty and does not abort the setup.
            et = (EditText) scrollView.findViewById(R.id.nome_edit_text);
            try{
                tmp = describeJson.getString("location_nome");
                et.setText(tmp);
            }catch (JSONException me){

            }

            int count = 0;
            spin = (TextView) scrollView.findViewById(R.id.cenario_spinner);
            // Stored scenarios are one string joined with ';', for example "Sala;Quarto"; a
            // missing key gives a single empty token.
            String array[] = describeJson.optString("location_cenarios").split("\\;");
            // Marks every known scenario whose name appears in the stored list and counts the
            // matches for the label below.
            for (int i = 0;i<cenarios.length();i++){
                for(int u = 0;u< array.length;u++){
                    if(cenarios.getString(i).equals(array[u])){
                        cenariosSelecionados[i] = true;
                        count++;
                    }
                }
            }

            if(count == 0){
                spin.setText("Selecione o cen\u00e1rio");
            }

            if(count == 1){
                spin.setText("Cen\u00e1rio "+ array[0] + " Selecionado");
            }
            if(count>1){
                spin.setText(array.length + " Cen\u00e1rios Selecionados");
            }
            Button alterar = (Button) scrollView.findViewById(R.id.alterar);

            // Inside the anonymous View listener `this` would be that listener, so the fragment is
            // kept here to receive the dialog's Ok press.
            final DialogInterface.OnClickListener self = this;
            alterar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                    String itensStrings[] = new String[cenarios.length()];
                    for(int i = 0;i<itensStrings.length;i++){
                        try {
                            itensStrings[i] = cenarios.getString(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The dialog starts checked from cenariosSelecionados and has no per-item
                    // listener, so the choices are only copied back when Ok reaches
                    // onClick(DialogInterface); Cancel leaves the flags unchanged.
                    adb.setTitle("Cen\u00e1rios")
                            .setMultiChoiceItems(itensStrings,cenariosSelecionados,null)
                            .setPositiveButton("Ok", self)
                            .setNegativeButton("Cancel", null);
                    AlertDialog alert = adb.create();
                    alert.show();
                }
            });

        }catch (JSONException e){
            e.printStackTrace();
        }

        // Times are stored as "H:M", for example "8:30" splits at the colon into hour 8 and minute
        // 30. A missing key, a bad number or a null describeJson lands in the catch, which turns
        // the interval off.
        try{
            tmp = describeJson.getString("location_inicio");
            String hora = tmp.substring(0, tmp.indexOf(':'));
            String minuto = tmp.substring(tmp.indexOf(':')+1);

            initInterval.setCurrentHour(Integer.parseInt(hora));
            initInterval.setCurrentMinute(Integer.parseInt(minuto));

            tmp = describeJson.getString("location_fim");
            hora = tmp.substring(0, tmp.indexOf(':'));
            minuto = tmp.substring(tmp.indexOf(':')+1);

            endInterval.setCurrentHour(Integer.parseInt(hora));
            endInterval.setCurrentMinute(Integer.parseInt(minuto));

            useInterval.setChecked(true);
        }catch (Exception e){
            //provavelmente a string json esta nula
            useInterval.setChecked(false);
        }


        Button b = (Button)scrollView.findViewById(R.id.salvarLocation);
        Button fb = (Button)scrollView.findViewById(R.id.fecharLocation);
        // Save and close both go to onClick(View), which tells them apart by view id.
        b.setOnClickListener(this);
        fb.setOnClickListener(this);
        return scrollView;
    }

    @Override
    public void onClick(View v){
        // The transaction is prepared first because both the save and the close branch end by
        // swapping in LocationFragment.
        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction tr = manager.beginTransaction();
        LocationFragment locationFragment = new LocationFragment();

        int id = v.getId();
        if (id == R.id.salvarLocation) {
                // In demonstration mode nothing is written and the form stays open.
                if(sc.isDemonstrationMode()){
                    Toast.makeText(getActivity(),"N\u00e3o \u00e9 possivel salvar em modo de demonstra\u00e7\u00e3o",Toast.LENGTH_SHORT).show();
                }else{
                    // Centrals reporting version 103 or lower cannot be saved to; the dialog is
                    // shown and the method returns before the entry is changed.
                    if(Integer.parseInt(sc.getVersion(getActivity(),((ScreenConf)getActivity().getApplication()).getCentralNumber(describeJson.optString("location_ip"))))<=103){
                        AlertDialog.Builder eb = new AlertDialog.Builder(getActivity());
                        eb.setCancelable(true);
                        eb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        eb.setMessage("A vers\u00e3o da sua central est\u00e1 desatualizada! Por favor, v\u00e1 em configura\u00e7\u00f5es e realize a atualiza\u00e7\u00e3o");
                        eb.create().show();
                        return;
                    }
                    String json;
                    try {
                        // Minutes are written without zero padding, so 8:05 is stored as "8:5",
                        // which the parser in onCreateView still reads back as 8 and 5.
                        if(useInterval.isChecked()) {
                            json = initInterval.getCurrentHour() + "";
                            json = json + ":" + initInterval.getCurrentMinute();
                            describeJson.put("location_inicio", json);
                            json = endInterval.getCurrentHour() + "";
                            json = json + ":" + endInterval.getCurrentMinute();
                            describeJson.put("location_fim", json);
                        }else{
                            // Putting null removes the key in org.json, so on the next load the
                            // missing key turns the interval checkbox off.
                            describeJson.put("location_inicio",null);
                            describeJson.put("location_fim",null);
                        }

                        // Builds the bitmask from the buttons' selected states; for example
                        // buttons 1 and 3 selected give 2 | 8 = 10.
                        if(useWeekDay.isChecked()){
                            int diasDaSemana = 0;
                            for (int u = 0;u<7;u++){
                                if(diasdasemana[u].isSelected()){
                                    diasDaSemana|=(1<<u);
                                }
                            }
                            describeJson.put("location_diasDaSemana",diasDaSemana);
                        }else{
                            // With the weekday limit off, all seven bits are stored, which the
                            // loader reads back as an unchecked box.
                            describeJson.put("location_diasDaSemana",0b01111111);
                        }
                        describeJson.put("location_nome",et.getText());
                        describeJson.put("location_notificar",notificar.isChecked());
                        json = "";
                        // Joins the selected scenario names with ';' in list order, with no
                        // leading separator, for example "Sala;Quarto".
                        for(int i = 0;i<cenariosSelecionados.length;i++){
                            if(cenariosSelecionados[i]){
                                if(!json.equals(""))json= json +";";
                                json = json+cenarios.optString(i);
                            }
                        }

                        // more than one scenario needs a newer central version
                        if(json.indexOf(';') != -1){
                            // A JSONException here returns too, so an entry with several scenarios
                            // and no "location_ip" is never saved.
                            try {
                                if(Integer.parseInt(sc.getVersion(getActivity(),((ScreenConf)getActivity().getApplication()).getCentralNumber(describeJson.getString("location_ip"))))<=103){
                                    AlertDialog.Builder eb = new AlertDialog.Builder(getActivity());
                                    eb.setCancelable(true);
                                    eb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                                    eb.setMessage("A vers\u00e3o da sua central est\u00e1 desatualizada! Por favor, v\u00e1 em configura\u00e7\u00f5es e realize a atualiza\u00e7\u00e3o");
                                    eb.create().show();
                                    return;
                                }
                            } catch (JSONException e) {
                                return;
                            }
                        }

                        // Reached only if every earlier put succeeded; a JSONException above skips
                        // this line but the save still goes on.
                        describeJson.put("location_cenarios",json);
                    }catch (JSONException e){
                    }

                    // The whole store is one JSON object read fully into memory; if it cannot be
                    // read or parsed, the file is created or emptied and the save starts from an
                    // empty object.
                    JSONObject fullJson = null;
                    try {
                        FileInputStream fi = getActivity().openFileInput("Location.txt");
                        // The buffer is sized from available(), and the file is read with a single
                        // read call.
                        byte [] read = new byte[fi.available()];
                        fi.read(read);
                        fi.close();
                        json = new String(read);

                        fullJson = new JSONObject(json);
                    } catch (IOException|JSONException me) {
                        try {
                            FileOutputStream os = getActivity().openFileOutput("Location.txt",Context.MODE_PRIVATE);
                            os.close();

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        fullJson = new JSONObject();
                    }

                    JSONArray jsonArray;

                    try {
                        // Entries are grouped in one array per central IP; a missing array starts
                        // a new one.
                        jsonArray = fullJson.getJSONArray(describeJson.getString("location_ip"));
                    }catch (JSONException me){
                        jsonArray = new JSONArray();
                    }

                    try{
                        // A valid position overwrites the entry being edited; a negative position
                        // such as the default -1 cannot be set by index, so the catch appends the
                        // entry to the array instead.
                        jsonArray.put(position,describeJson);
                    }catch (IndexOutOfBoundsException | JSONException me){
                        jsonArray.put(describeJson);
                        me.printStackTrace();
                    }

                    try {
                        // Putting the array back keeps a newly created array in the store; an
                        // existing one is the same array that was just changed.
                        fullJson.put(describeJson.getString("location_ip"),jsonArray);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Only the geofence for this entry is added, and getGeofencingRequest reads
                    // this list, so it must be filled before that call.
                    mgeo = new ArrayList<Geofence>();

                    // The central's location is a "latitude,longitude" string, split at the comma
                    // into the circle centre.
                    String m_cordenadas = ScreenConf.getLocation(getActivity(),sc.getCentralNumber(describeJson.optString("location_ip")));
                    String [] cordenadas = m_cordenadas.split("\\,");

                    float latitude = Float.parseFloat(cordenadas[0]);
                    float longitude = Float.parseFloat(cordenadas[1]);

                    // The geofence id is the entry's name, with a 250 m radius, entry transitions
                    // only and no expiry.
                    mgeo.add(new Geofence.Builder()
                            .setRequestId(describeJson.optString("location_nome"))
                            .setCircularRegion(latitude,longitude, 250)
                            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                            .setExpirationDuration(Geofence.NEVER_EXPIRE)
                            .build());

                    // With the API client disconnected no geofence is registered, but the file is
                    // still written and the view still closes.
                    if(sc.googleApiClient.isConnected()){
                        LocationServices.GeofencingApi.addGeofences(sc.googleApiClient, getGeofencingRequest(), getGeofencePendingIntent()).setResultCallback(this);
                    }

                    try {
                        // The complete object is written in MODE_PRIVATE, replacing the file's
                        // previous contents rather than appending to them.
                        FileOutputStream os = getActivity().openFileOutput("Location.txt",Context.MODE_PRIVATE);
                        os.write(fullJson.toString().getBytes());
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    tr.replace(R.id.linear_fragment, locationFragment);
                    tr.commit();
                }
        } else if (id == R.id.fecharLocation) {
                tr.replace(R.id.linear_fragment, locationFragment);
                tr.commit();
        }
    }

    /**
     * INITIAL_TRIGGER_ENTER fires the entry event right away if the device is already inside the
     * new region when it is added.
     */
    private GeofencingRequest getGeofencingRequest(){
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(mgeo);
        return builder.build();
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent to BackgroundService on
     * every save, so all geofence events go to that service.
     */
    private PendingIntent getGeofencePendingIntent(){
        Intent intent = new Intent(getActivity(), BackgroundService.class);
        return PendingIntent.getService(getActivity(),0,intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Called by the scenario dialog's Ok button; it copies each checked list position into
     * cenariosSelecionados and refreshes the label.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        SparseBooleanArray checked =  ((AlertDialog)dialog).getListView().getCheckedItemPositions();
        int counter = 0;
        String tmp = "";
        for(int i = 0;i<cenariosSelecionados.length;i++){
            // Positions never checked return false from the SparseBooleanArray, so unchecked items
            // clear their flag.
            cenariosSelecionados[i] = checked.get(i);
            if(cenariosSelecionados[i]){
                counter++;
                try {
                    // Keeps the name of the last selected scenario, which the label uses when
                    // exactly one is selected.
                    tmp = cenarios.getString(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if(counter == 0){
            spin.setText("Selecione o cen\u00e1rio");
        }

        if(counter == 1){
            spin.setText("Cen\u00e1rio "+ tmp + " Selecionado");
        }
        if(counter>1){
            spin.setText(counter + " Cen\u00e1rios Selecionados");
        }
    }

    /**
     * Receives the result of addGeofences from the save; only success is shown to the user, and
     * every status is logged.
     */
    @Override
    public void onResult(Status status) {
        Log.d("DEBUG",status.toString());
        if(status.isSuccess()){
            Toast.makeText(getActivity(),"Adicionado com sucesso",Toast.LENGTH_SHORT).show();
        }
    }
}
