/*
 * Lists schedule entries in a ListView from parallel lists (title, week-day mask, active flag,
 * time and the entry's full JSON), all read at the same position, with the count taken from the
 * title list. When a row's toggle is clicked, the code copies that entry's JSON and sets
 * agend_ativo to "1" or "0". It then sends the JSON to the central named by agend_ip and replaces
 * the screen's fragment with a new AgendamentoFragment. Because rows are recycled, a map from each
 * toggle to the position it currently shows is updated on every bind and read at click time.
 */
package com.melbevel.msatoapp;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melbevel.init.R;
import com.melbevel.utils.ScreenConf;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class ScheduleSimpleItemManager extends BaseAdapter {
    Activity context;
    ArrayList<String> titulo;
    ArrayList<Integer> dias;
    ArrayList<Boolean> ativo;
    ArrayList<String> hora;
    ArrayList<String> completeJson;
    final String[] week_days={"Dom","Seg","Ter","Qua","Qui","Sex","Sab"};
    /**
     * Holds one entry per distinct toggle view; when a toggle is recycled, its entry is
     * overwritten with the new position.
     */
    HashMap<ToggleButton,Integer> map = new HashMap<>();

    public void putEntry(String title, int dias, String hora, String centralip, int agendId) {

    }

    /**
     * Leaves every list null, and getCount reads titulo, so only the six-argument constructor
     * yields an adapter that can be shown.
     */
    public ScheduleSimpleItemManager(Activity context) {
        this.context=context;
    }

    public ScheduleSimpleItemManager(Activity context, ArrayList<String> titulo,ArrayList<Integer> dias,ArrayList<Boolean> ativo,ArrayList<String> hora, ArrayList<String> completeJson) {
        this.context = context;
        this.titulo=titulo;
        this.dias=dias;
        this.ativo=ativo;
        this.hora=hora;
        this.completeJson=completeJson;
    }

    @Override
    public int getCount() {
        return titulo.size();
    }

    @Override
    public Object getItem(int position) {
        return titulo.get(position);
    }

    @Override
    public long getItemId(int id) {
        return id;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        if (convertView == null){

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.oneschedulecompactitem, parent,
                    false);
        }
        TextView title = (TextView) convertView.findViewById(R.id.Title);
        final TextView dias = (TextView) convertView.findViewById(R.id.dias_da_semana);
        final TextView json = (TextView) convertView.findViewById(R.id.JSON);
        final TextView time = (TextView) convertView.findViewById(R.id.time);
        final ToggleButton button=(ToggleButton)convertView.findViewById(R.id.is_ativo);
        map.put(button, pos);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                JSONObject jobj;
                try {
                    // The stored JSON string is parsed into a new object, so completeJson itself
                    // keeps the old agend_ativo value.
                    jobj=new JSONObject(completeJson.get(map.get(v)));
                    if (((ToggleButton)v).isChecked()){
                        jobj.put("agend_ativo","1");
                    }else{
                        jobj.put("agend_ativo","0");
                    }
                    ScreenConf sc = (ScreenConf) context.getApplication();
                    // The whole entry is sent wrapped as [SCHEDULE:...] to the central chosen from
                    // its agend_ip.
                    sc.sendToMelbeVelSocketCentral("[SCHEDULE:"+jobj.toString()+"]",
                            sc.getCentralNumber(jobj.getString("agend_ip")),true);
                    FragmentManager fragmentManager=((FragmentActivity)context).getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction= fragmentManager.beginTransaction();
                    AgendamentoFragment agendamentos = new AgendamentoFragment();
                    agendamentos.setDelayToLoad(3000);
                    // The fragment is replaced only when no JSONException was thrown earlier;
                    // otherwise the toggle stays as clicked and the screen is not rebuilt.
                    fragmentTransaction.replace(R.id.linear_fragment, agendamentos);
                    fragmentTransaction.commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        });

        title.setText(this.titulo.get(pos));
        String weekday="";
        // Example: mask 5 (binary 101) sets bits 0 and 2 and gives ",Dom,Ter"; every day name gets
        // a leading comma.
        int this_dias=this.dias.get(pos);
        // each bit of the mask is a week day, starting at Sunday
        for (int ii=0;ii<7;ii++){
            if ((this_dias&(1<<ii))!=0){
                weekday+=","+ week_days[ii];
            }

        }
        dias.setText(weekday);
        json.setText(this.completeJson.get(pos));
        // setChecked does not fire the click listener, so binding a row never sends a command.
        button.setChecked(this.ativo.get(pos));
        time.setText(this.hora.get(pos));

        return convertView;
    }


}
