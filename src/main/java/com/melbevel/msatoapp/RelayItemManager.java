/*
 * Binds relay and MEGA channel rows from a JSONArray whose objects carry label, canal, name, ip
 * and tipo. Each row's button becomes a toggle that sends an INVERT command to the central found
 * from the row's ip. The button's selected state comes from ScreenConf's relay or MEGA status map,
 * keyed by central number and then by zero-based channel. Bound buttons are kept in buttons by row
 * index and tagged with ip, channel and type, so status events from ScreenConf can find and
 * restyle the button that still shows a given row.
 */
package com.melbevel.msatoapp;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melbevel.init.R;
import com.melbevel.utils.ScreenConf;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for relay and MEGA channel rows. It adds itself to sc.iluminationListeners so ScreenConf can
 * push channel status changes to it.
 */
class RelayItemManager extends RecyclerView.Adapter<RelayItemManager.RelayViewHolder> implements
        ScreenConf.IluminationChangeListener {
    ScreenConf sc;
    Activity context;
    Button[] buttons;
    JSONArray data;
    Map<Integer,Map<Integer, Integer>> statusMap;
    public RelayItemManager(Activity context,JSONArray data) {

        this.context=context;
        this.data=data;
        // One slot per data row. The array is sized once, so data must not grow after
        // construction, and each slot stays null until its row is bound.
        buttons= new Button[this.data.length()];
        sc = (ScreenConf) context.getApplication();
        if (sc.iluminationListeners==null)
            sc.iluminationListeners=new ArrayList<>();
        // Registration happens in the constructor, before any row is bound, so early events meet
        // only null slots in buttons.
        sc.iluminationListeners.add(this);
    }

    @Override
    public RelayViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.relay_atuador_item, parent,
                false);
        return new RelayViewHolder(view,viewType);
    }

    @Override
    public void onBindViewHolder(RelayViewHolder holder, final int position) {
        {
            try {

                holder.name.setText(data.getJSONObject(position).getString("label"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // canal stays 0 when the key is missing; everywhere else it is treated as one-based.
        int canal=0;
        try {
            canal = data.getJSONObject(position).getInt("canal");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String name="";
        String ip = "";
        String tipo ="";
        try {
            name = data.getJSONObject(position).getString("name");
            ip = data.getJSONObject(position).getString("ip");
            tipo = data.getJSONObject(position).getString("tipo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        holder.description.setText(name+" - "+tipo+" canal "+canal);
        boolean isMega=false;
        try {
            isMega = data.getJSONObject(position).getString("tipo").equalsIgnoreCase("MEGA");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        final Button b=holder.status;
        final int finalCanal = canal;
        // The tag is the plain concatenation of ip, channel and type; for example, ip "A", canal 3
        // and a relay give "A3false". onIluminationChangeListener builds the same form to compare.
        b.setTag(ip+canal+isMega);
        // A recycled button may still sit in an older slot as well, but its tag now names only
        // this row.
        buttons[position]=b;
        final String finalIp = ip;
        try {
            if (isMega) {
                // Example: canal 6 gives module (5/4)+1 = 2 and channel 5%4+1 = 2, so the command
                // reads TO MEGA2 ... CANAL 2.
                String megaCanal;
                // statusMap is a shared field, so it holds the map picked by the row bound most
                // recently.
                statusMap=sc.megaStatusMap;
                // MEGA modules have 4 channels each
                megaCanal = "[SEND: TO MEGA" + (((finalCanal - 1) / 4) + 1) + ";ACTION INVERT; CANAL " + ((finalCanal - 1) % 4 + 1) + "]";
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The command text is fixed at bind time, while the central number is
                        // looked up again on each click.
                        sc.sendToMelbeVelSocketCentral(megaCanal, sc.getCentralNumber(finalIp), true);
                    }
                });

            }else {
                // Example: relay canal 3 gives module (2/2)+1 = 2 and channel 2%2+1 = 1, so the
                // command reads TO RELAY2 ... CANAL 1.
                String canalRelay;
                statusMap=sc.relayStatusMap;
                // relay modules have 2 channels each
                canalRelay = "[SEND: TO RELAY" + (((finalCanal - 1) / 2) + 1) + ";ACTION INVERT; CANAL " + ((finalCanal - 1) % 2 + 1) + "]";
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        sc.sendToMelbeVelSocketCentral(canalRelay, sc.getCentralNumber(finalIp), true);
                    }
                });

            }
            // A status of zero means off. If the map has no entry for this central or channel, the
            // NullPointerException is caught below and the button keeps whatever selected state
            // its view had before.
            if (statusMap.get(sc.getCentralNumber(ip)).get(canal - 1) == 0)
                b.setSelected(false);
            else
                b.setSelected(true);
        }catch(NullPointerException e){

        }
    }

    @Override
    public int getItemCount() {
        return data.length();
    }

    public static class RelayViewHolder extends RecyclerView.ViewHolder{
        TextView description;
        Button status;
        TextView name;
        public RelayViewHolder(View itemView,int viewType) {
            super(itemView);
            description = (TextView) itemView.findViewById(R.id.canal_description);
            status = (Button) itemView.findViewById(R.id.canal_state);
            name=(TextView) itemView.findViewById(R.id.canal_nome);

        }
    }


    @Override
    public void onIluminationChangeListener(String ipAddress, int position, int event) {
        JSONObject jobj;
        // Only events 2 and 5 carry relay or MEGA status; all other events are ignored.
        if (event==2 || event ==5) {
            for (int i = 0; i < data.length(); i++) {
                boolean isMega = false;
                try {
                    isMega = data.getJSONObject(i).getString("tipo").equalsIgnoreCase("MEGA");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                try {
                    jobj = data.getJSONObject(i);

                    // The event position is zero-based, while "canal" in the data is one-based.
                    // Event 5 is a MEGA channel and 2 a relay channel.
                    if (jobj.getString("ip").equals(ipAddress) && jobj.getInt("canal") == position + 1 && isMega == (event == 5)) {
                        // buttons[i] is null for a row that was never bound. The resulting
                        // NullPointerException is caught below, and the loop goes on to the next
                        // row.
                        if(buttons[i].getTag().equals(ipAddress+(position + 1)+isMega)) {
                            // Reads the same map the bind step used, with the event's zero-based
                            // position as the channel key.
                            if ((isMega ? sc.megaStatusMap : sc.relayStatusMap).get(sc.getCentralNumber(ipAddress)).get(position) == 0) {
                                buttons[i].setSelected(false);
                            } else {
                                buttons[i].setSelected(true);
                            }
                        }
                        // The method stops at the first row matching ip, channel and type, even
                        // when the tag check failed.
                        return;

                    }
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
