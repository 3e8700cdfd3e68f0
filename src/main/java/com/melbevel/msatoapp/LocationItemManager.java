/*
 * Renders each location entry as a row with its name, time interval, selected weekdays and an
 * active toggle. The entries are the objects the fragment took from allInputs's per-central
 * arrays. Flipping a toggle sets location_ativo on the entry and then writes all of allInputs back
 * to Location.txt.
 */
package com.melbevel.msatoapp;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melbevel.init.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class LocationItemManager extends BaseAdapter
{
    /**
     * Day labels indexed by bit position in location_diasDaSemana, bit 0 first.
     */
    final String[] week_days;
    ArrayList<JSONObject> itens;
    HashMap<ToggleButton,Integer> map = new HashMap<ToggleButton, Integer>();
    Activity context;
    JSONObject allInputs;

    {
        week_days = new String[]{"Dom","Seg","Ter","Qua","Qui","Sex","Sab"};
    }

    public LocationItemManager(Activity context, ArrayList<JSONObject> itens, JSONObject allInputs)
    {
        this.itens = itens;
        this.context = context;
        this.allInputs = allInputs;
    }

    @Override
    public int getCount()
    {
        return this.itens.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Returns null for every position; rows read entries from itens directly.
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call; convertView is never reused.
        View row = inflater.inflate(R.layout.location_item, parent, false);
        TextView titulo = (TextView) row.findViewById(R.id.Title);
        TextView intervalo = (TextView)row.findViewById(R.id.interval);
        TextView dias_da_semana = (TextView)row.findViewById(R.id.dias_da_semana);
        final ToggleButton isAtivo = (ToggleButton)row.findViewById(R.id.is_ativo);
        JSONObject agendamento = itens.get(position);
        try {
            titulo.setText(agendamento.getString("location_nome"));
            try {
                // Entries without start or end keys fall to the catch and show the all-day text.
                intervalo.setText("de " + agendamento.getString("location_inicio") + " \u00e0s " +
                        agendamento.getString("location_fim"));
            } catch (JSONException e) {
                intervalo.setText("O dia Inteiro");
            }
            // 127 has all seven bits set and gets the single every-day label. Any other mask lists
            // one label per set bit, each preceded by a comma; e.g. 62 (bits 1 to 5) gives Seg
            // through Sex.
            if (agendamento.getInt("location_diasDaSemana") == 127)
                dias_da_semana.setText(", " + "Todos os dias");
            else {
                String dias = "";
                int i = agendamento.getInt("location_diasDaSemana");
                for(int j = 0; j<7;j++) {
                    if ((i&1<<j) != 0) {
                        dias += ", " + week_days[(j)];
                    }
                }
                dias_da_semana.setText(dias);
            }
            // Checked state is set before the listener is attached, so this initial value does not
            // trigger a save.
            isAtivo.setChecked(agendamento.getBoolean("location_ativo"));
            isAtivo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Reads the entry by position at toggle time, then saves the whole allInputs
                    // object, overwriting Location.txt.
                    JSONObject agendamento = itens.get(position);
                    try {
                        agendamento.put("location_ativo", isChecked);
                        FileOutputStream fos;
                        try {
                            fos = context.openFileOutput("Location.txt", Context.MODE_PRIVATE);
                            fos.write(allInputs.toString().getBytes());
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            return row;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return row;
    }

}
