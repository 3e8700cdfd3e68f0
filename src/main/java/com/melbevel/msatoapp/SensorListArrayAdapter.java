/*
 * Keeps the sensor JSON objects and their display texts as two lists aligned by row index.
 * putSensores appends sensors with a "Carregando..." placeholder each, setState swaps in a new
 * text, and both trigger a redraw. getView labels each row with the sensor's apelido, or with a
 * fixed name for temperature and light types, and shows the row's state text.
 */
package com.melbevel.msatoapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melbevel.init.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

class SensorListArrayAdapter extends BaseAdapter {

    Context context;
    JSONArray sensores;
    ArrayList<String> states;
    SensorListArrayAdapter(Context context){
        this.context = context;
        sensores = new JSONArray();
        states = new ArrayList<String>();
    }

    public void setState(String state, int index){
        // Removing and then inserting at index replaces that row's text; index must be below the
        // current count.
        states.remove(index);
        states.add(index,state);
        notifyDataSetChanged();
    }

    public JSONArray getSensores(){
        return this.sensores;
    }

    void putSensores(JSONArray sensores){
        for (int i=0;i<sensores.length();i++){
            try {
                this.sensores.put(sensores.get(i));
                // The placeholder is added after the sensor is copied, in the same step, so both
                // lists keep the same length.
                states.add("Carregando...");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        // The row count comes from states, which putSensores keeps equal in length to sensores.
        return states.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null){
            convertView = inflater.inflate(R.layout.row_sensor, parent,false);
        }
            RelativeLayout row = (RelativeLayout) convertView;
            TextView text = (TextView) row.findViewById(R.id.sensor_label);
            try {
                String label = sensores.getJSONObject(position).getString("apelido");
                String type = sensores.getJSONObject(position).getString("tipo");
                if (type.charAt(0)=='T'){
                    label="     Temperatura";
                    // Only the second character is compared: "T6" hides the divider, while "T12"
                    // compares '1' and keeps it.
                    if (type.charAt(1)>'5'){
                        row.findViewById(R.id.sensor_divider).setVisibility(View.INVISIBLE);
                    }
                }else if(type.charAt(0)=='L'){
                    label="     Luminosidade";
                }else if(type.charAt(0)=='C'||type.charAt(0)=='P'){
                    // Door and presence rows hide their divider too.
                    row.findViewById(R.id.sensor_divider).setVisibility(View.INVISIBLE);
                }
                text.setText(label);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            TextView state = (TextView) row.findViewById(R.id.sensor_status);
            state.setText(states.get(position));
        return convertView;
    }
}
