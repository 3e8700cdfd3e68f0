/*
 * Shows a remote-control panel for the receiver of one ambient and sends a stored command string
 * when any of its buttons is tapped. When the view is created, the commands are read from
 * ScreenConf's data for the central that serves the ambient and are kept in a map. onClick
 * optionally vibrates and then sends the mapped command for the pressed button to the ambient
 * through ScreenConf. The power button alternates between two commands using a local toggle.
 */
package com.melbevel.msatoapp;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melbevel.init.R;
import com.melbevel.utils.ScreenConf;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiverFragment extends Fragment implements View.OnClickListener{

    /**
     * Argument keys used by newInstance and read back in onCreateView.
     */
    private static final String AMBIENT_NAME_EXTRA="ReceiverAmbientName";
    private static final String AMBIENT_NUMBER_EXTRA="ReceiverAmbientNumber";

    private String ambientName;
    private int ambientNumber;

    ScreenConf sc;

    /**
     * Maps a command name such as "VOL+" to the command string read from the key "comando" plus
     * that name, for example "comandoVOL+".
     */
    private Hashtable<String, String> receiverProtocol;

    /**
     * Starts false and is flipped on every power click. It follows only the clicks on this screen,
     * not the receiver's real state.
     */
    private boolean powerState;

    /**
     * The number and name travel in the arguments Bundle, so a fragment that the system recreates
     * still finds them.
     */
    public static ReceiverFragment newInstance(int number, String name) {
        ReceiverFragment fragment = new ReceiverFragment();
        Bundle args = new Bundle();

        args.putInt(AMBIENT_NUMBER_EXTRA,number);
        args.putString(AMBIENT_NAME_EXTRA,name);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Element 0 of centralNumber picks the central's address, and element 1 indexes the array
     * stored under that address. The path is data[address][index].configs.receiver. If any step of
     * that path is missing, the map stays empty and every button gets a null command.
     */
    private void getProtocols() {
        ArrayList<Integer> centralNumber = sc.getCentralNumber(ambientNumber);

        receiverProtocol = new Hashtable<String, String>();
        String ip = sc.getServerip(centralNumber.get(0));

        try {
            JSONObject json = sc.getData().getJSONArray(ip).getJSONObject(centralNumber.get(1)).getJSONObject("configs").getJSONObject("receiver");
            for (String s : new String[]{"POWER", "POWERopt", "VIDEO1", "VIDEO2", "BD", "TV", "BLURAY", "CD|DVD", "SAT", "TUNER", "GAME", "VOL+", "VOL-", "MUTE"}) {
                // A missing key (such as the optional POWERopt) only leaves that command out.
                try {
                    receiverProtocol.put(s, json.getString("comando"+s));
                } catch (JSONException j) {
                    j.printStackTrace();
                }
            }

        } catch (JSONException j) {
            j.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        ambientName = getArguments().getString(AMBIENT_NAME_EXTRA);
        ambientNumber = getArguments().getInt(AMBIENT_NUMBER_EXTRA);

        LinearLayout lL = (LinearLayout) inflater.inflate(R.layout.receiver_fragment, container, false);
        TextView t = (TextView) lL.findViewById(R.id.cenario_title);
        t.setText(ambientName+" - "+"Receiver");

        // sc must be set before getProtocols runs, because getProtocols reads it.
        sc = (ScreenConf) getActivity().getApplication();
        getProtocols();
        setEventListeners(lL);

        return lL;
    }

    private void setEventListeners(LinearLayout lL) {
        ((ImageButton) lL.findViewById(R.id.receiver_power)).setOnClickListener(this);
        ((ImageButton) lL.findViewById(R.id.receiver_vol_down)).setOnClickListener(this);
        ((ImageButton) lL.findViewById(R.id.receiver_vol_up)).setOnClickListener(this);
        ((ImageButton) lL.findViewById(R.id.receiver_mute)).setOnClickListener(this);

        ((ImageButton) lL.findViewById(R.id.button_video1)).setOnClickListener(this);
        ((ImageButton) lL.findViewById(R.id.button_tv)).setOnClickListener(this);
        ((ImageButton) lL.findViewById(R.id.button_sat)).setOnClickListener(this);
        ((ImageButton) lL.findViewById(R.id.button_video2)).setOnClickListener(this);
        ((ImageButton) lL.findViewById(R.id.button_bluray)).setOnClickListener(this);
        ((ImageButton) lL.findViewById(R.id.button_tunner)).setOnClickListener(this);
        ((ImageButton) lL.findViewById(R.id.button_bd)).setOnClickListener(this);
        ((ImageButton) lL.findViewById(R.id.button_cd_dvd)).setOnClickListener(this);
        ((ImageButton) lL.findViewById(R.id.button_game)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // Uses the same preference file, key and default of true as the settings screen, so this
        // vibration follows its checkbox.
        if(getActivity().getSharedPreferences(OpcoesListFragment.GENERAL_PREFS, Context.MODE_PRIVATE).getBoolean(OpcoesListFragment.VIBRATE_PREF, true)) {
            Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(100);
        }

    switch (v.getId()) {
        case R.id.receiver_power:
            // POWERopt is sent only when it exists, does not contain NOACTION, and powerState is
            // false. With POWERopt present, clicks alternate: the first sends POWERopt, the second
            // sends POWER, the third sends POWERopt again. Without it, every click sends POWER.
            if ((receiverProtocol.get("POWERopt") != null && !receiverProtocol.get("POWERopt").contains("NOACTION")) && !powerState) {
                sc.sendToMelbeVelSocketAmbient(receiverProtocol.get("POWERopt"), ambientNumber);
            }
            else {
                sc.sendToMelbeVelSocketAmbient(receiverProtocol.get("POWER"), ambientNumber);
            }
            powerState = !powerState;
            break;
        // Every other button sends the one command stored under its matching name; the tuner
        // button uses the key TUNER.
        case R.id.receiver_vol_up:
            sc.sendToMelbeVelSocketAmbient(receiverProtocol.get("VOL+"), ambientNumber);
            break;
        case R.id.receiver_vol_down:
            sc.sendToMelbeVelSocketAmbient(receiverProtocol.get("VOL-"), ambientNumber);
            break;
        case R.id.receiver_mute:
            sc.sendToMelbeVelSocketAmbient(receiverProtocol.get("MUTE"), ambientNumber);
            break;
        case R.id.button_video1:
            sc.sendToMelbeVelSocketAmbient(receiverProtocol.get("VIDEO1"), ambientNumber);
            break;
        case R.id.button_tv:
            sc.sendToMelbeVelSocketAmbient(receiverProtocol.get("TV"), ambientNumber);
            break;
        case R.id.button_sat:
            sc.sendToMelbeVelSocketAmbient(receiverProtocol.get("SAT"), ambientNumber);
            break;
        case R.id.button_video2:
            sc.sendToMelbeVelSocketAmbient(receiverProtocol.get("VIDEO2"), ambientNumber);
            break;
        case R.id.button_bluray:
            sc.sendToMelbeVelSocketAmbient(receiverProtocol.get("BLURAY"), ambientNumber);
            break;
        case R.id.button_game:
            sc.sendToMelbeVelSocketAmbient(receiverProtocol.get("GAME"), ambientNumber);
            break;
        case R.id.button_tunner:
            sc.sendToMelbeVelSocketAmbient(receiverProtocol.get("TUNER"), ambientNumber);
            break;
        case R.id.button_bd:
            sc.sendToMelbeVelSocketAmbient(receiverProtocol.get("BD"), ambientNumber);
            break;
        case R.id.button_cd_dvd:
            sc.sendToMelbeVelSocketAmbient(receiverProtocol.get("CD|DVD"), ambientNumber);
            break;

    }
    }
}
