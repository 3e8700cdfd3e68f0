/*
 * Lists dimmer channels from a JSON array in a RecyclerView; each row shows a label, a
 * description, the current intensity and plus/minus buttons. The adapter registers itself as an
 * illumination listener on ScreenConf. When told that a channel's intensity changed, it rewrites
 * the matching row's text from ScreenConf's dimmerStatusMap. The status array holds the TextView
 * last bound for each position, and its tag check skips views that now show another row.
 */
package com.melbevel.msatoapp;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melbevel.init.R;
import com.melbevel.utils.ScreenConf;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DimmerItemManager extends RecyclerView.Adapter<DimmerItemManager.DimmerViewHolder> implements ScreenConf.IluminationChangeListener{
    JSONArray data;
    Activity context;
    ScreenConf sc;
    /**
     * One slot per item, filled as rows are bound; slots for rows never bound stay null.
     */
    TextView[] status;

    public DimmerItemManager(Activity context, JSONArray items){
        this.context = context;
        this.data = items;
        sc = (ScreenConf) context.getApplication();
        // The shared listener list is created on first use. Each new adapter is added to it, and
        // AtuadoresFragment removes it when its page goes.
        if(sc.iluminationListeners==null){
            sc.iluminationListeners = new ArrayList<>();
        }
        sc.iluminationListeners.add(this);
        status = new TextView[data.length()];
    }

    @Override
    public DimmerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.dimmer_atuador_item, viewGroup, false);
        return new DimmerViewHolder(v,i);
    }

    @Override
    public void onBindViewHolder(DimmerViewHolder viewHolder, int position) {
        // Each field is read in its own try, so a missing key leaves its default (canal 0, empty
        // strings) and binding goes on.
        try {
            viewHolder.name.setText(data.getJSONObject(position).getString("label"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        int canal = 0;
        try {
            canal = data.getJSONObject(position).getInt("canal");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String ip = "";
        String name = "";
        String tipo = "";
        try {
            name = data.getJSONObject(position).getString("name");
            ip = data.getJSONObject(position).getString("ip");
            tipo = data.getJSONObject(position).getString("tipo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        viewHolder.description.setText(name + " - " + tipo + " canal " + canal);

        // dimmerStatusMap is indexed by central number and then by zero-based channel, so channel
        // 1 reads element 0. A missing entry throws NullPointerException, which is caught, and the
        // text keeps what it showed before.
        int n = sc.getCentralNumber(ip);
        try {
            // Pads to three digits: an intensity of 7 shows as "007".
            viewHolder.status.setText(String.format(Locale.US, "%03d", (int) sc.dimmerStatusMap.get(n).get(canal - 1)));
        }
        catch(NullPointerException e){
            e.printStackTrace();
        }
        status[position]=viewHolder.status;
        // A recycled view keeps its slot under the row it showed before; the tag tells which row
        // it shows now.
        viewHolder.status.setTag(position);

        // Copied to final locals so the anonymous click listeners can capture them.
        final int gambCanal = canal;
        final String gambIp = ip;

        viewHolder.plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Two channels per dimmer: channel 5 gives dimmer (4/2)+1 = 3 and canal (4%2)+1 =
                // 1, and channel 6 gives dimmer 3, canal 2.
                String command = "[SEND: TO DIMMER" + (((gambCanal - 1) / 2) + 1) + "; ACTION PLUS; CANAL " + (((gambCanal - 1) % 2) + 1) + "]";
                // The central number is looked up from the row's IP again on each click.
                sc.sendToMelbeVelSocketCentral(command, sc.getCentralNumber(gambIp),true);
            }
        });
        viewHolder.minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String command = "[SEND: TO DIMMER" + (((gambCanal - 1) / 2) + 1) + "; ACTION MINUS; CANAL " + (((gambCanal - 1) % 2) + 1) + "]";
                sc.sendToMelbeVelSocketCentral(command, sc.getCentralNumber(gambIp),true);
            }
        });

    }

    @Override
    public int getItemCount() {
        return data.length();
    }

    @Override
    public void onIluminationChangeListener(String ip, int lightNumber, int action) {
        // Action 0: a dimmer channel intensity changed
        if(action == 0) {
            for (int i = 0; i < data.length(); i++) {
                try {
                    JSONObject temp = data.getJSONObject(i);
                    // The listener's lightNumber is zero-based while "canal" is one-based, so
                    // lightNumber 4 matches canal 5. The tag check drops a slot whose view now
                    // shows another row; a slot never bound is null, and the catch absorbs the
                    // resulting exception.
                    if (temp.getString("ip").equals(ip) &&
                            (temp.getInt("canal")) == lightNumber + 1 && status[i].getTag().equals(i)) {
                        Log.d("DEBUG", "ip" + ip + " - " + sc.getCentralNumber(ip));
                        status[i].setText(String.format("%03d", sc.dimmerStatusMap.get(sc.getCentralNumber(ip)).get(lightNumber)));
                    }
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }

    }


    public static class DimmerViewHolder extends RecyclerView.ViewHolder{
        TextView description,status, name;
        ImageButton plus, minus;

        public DimmerViewHolder(View itemView,int viewType){
            super(itemView);
            description = (TextView) itemView.findViewById(R.id.canal_description);
            status =  (TextView) itemView.findViewById(R.id.channel_intensity);
            name = (TextView) itemView.findViewById(R.id.canal_nome);
            plus = (ImageButton) itemView.findViewById(R.id.canal_plus);
            minus = (ImageButton) itemView.findViewById(R.id.canal_minus);
        }
    }
}
