/*
 * Binds RGB channel rows from a JSONArray of objects with label, canal, name, ip and tipo, and
 * paints each row's swatch view with the colour stored in ScreenConf.rgbStatus for its central and
 * channel. Every row's item view is tagged with its position and shares the click listener passed
 * in, so that listener can tell which row was tapped. Bound swatches are kept in status by row
 * index and tagged with that index. Colour events of type 1 repaint only the swatches whose view
 * still shows their row.
 */
package com.melbevel.msatoapp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melbevel.init.R;
import com.melbevel.utils.ScreenConf;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for RGB channel rows. It registers in sc.iluminationListeners for colour change events.
 */
class RgbItemManager extends RecyclerView.Adapter<RgbItemManager.RGBViewHolder> implements
        ScreenConf.IluminationChangeListener{
    Activity context;
    View.OnClickListener clicker;
    JSONArray data;
    ScreenConf sc;
    View[] status;
    public RgbItemManager(Activity context,JSONArray data,
                          View.OnClickListener clicker) {

        this.context=context;
        this.data=data;
        sc= (ScreenConf) context.getApplication();
        this.clicker=clicker;
        if (sc.iluminationListeners==null)
            sc.iluminationListeners=new ArrayList<>();
        sc.iluminationListeners.add(this);
        // Sized once from data; each slot stays null until its row is bound.
        status = new View[this.data.length()];
    }
    @Override
    public RGBViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.rgb_atuador_item, parent,
                false);
        RGBViewHolder obj = new RGBViewHolder(view,viewType);
        // One listener serves every row; it tells rows apart through the item view's tag, which is
        // set at bind time.
        obj.itemView.setOnClickListener(clicker);
        return obj;
    }
    @Override
    public void onBindViewHolder(RGBViewHolder holder, final int position) {
        {
            try {

                holder.name.setText(data.getJSONObject(position).getString("label"));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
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
        // The central number is derived from the row's ip and picks the first index into
        // rgbStatus.
        int central= sc.getCentralNumber(ip);
        View b=holder.status;
        this.status[position]=b;
        // A recycled view keeps its slot under the row it showed before; the tag tells which row
        // it shows now.
        b.setTag(position);
        // rgbStatus is indexed by central, then zero-based channel, then colour component 0 to 2
        // (red, green, blue). For example, canal 1 reads rgbStatus[central][0].
        b.setBackgroundColor(Color.rgb(sc.rgbStatus[central][canal-1][0],sc.rgbStatus[central][canal-1][1],sc.rgbStatus[central][canal-1][2]));
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return data.length();
    }



    @Override
    public void onIluminationChangeListener(String ipAddress, int position, int event) {
        // Only event 1 carries colour changes; other events leave the swatches as they are.
        if (event==1) {
            for (int i = 0; i < data.length(); i++) {
                try {
                    JSONObject jobj = data.getJSONObject(i);

                    // The position is zero-based. Unlike the relay adapter, this loop repaints
                    // every matching row that is bound and still shown by its view, instead of
                    // stopping at the first.
                    if (jobj.getString("ip").equals(ipAddress) && jobj.getInt("canal") == position + 1 && status[i] != null && status[i].getTag().equals(i)) {
                        Log.d("DEBUG", "ip" + ipAddress + " - " + sc.getCentralNumber(ipAddress));
                        // Unlike binding, this reads the colour with the event's zero-based
                        // position directly, with no canal-1 step.
                        int central = sc.getCentralNumber(ipAddress);
                        status[i].setBackgroundColor(Color.rgb(sc.rgbStatus[central][position][0], sc.rgbStatus[central][position][1], sc.rgbStatus[central][position][2]));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static class RGBViewHolder extends RecyclerView.ViewHolder{
        TextView description;
        TextView name;
        View status;
        public RGBViewHolder(View itemView,int viewType) {
            super(itemView);
            status= itemView.findViewById(R.id.rgb_status);
            name=(TextView) itemView.findViewById(R.id.canal_nome);
            description=(TextView) itemView.findViewById(R.id.canal_description);
        }
    }

}
