/*
 * Shows an Apple TV remote for one ambient and forwards each button press to that ambient over the
 * application's socket sender. newInstance stores the ambient number and name as fragment
 * arguments. onCreateView reads them back, looks up the ambient's AppleTV command block in the
 * application's JSON data, and wires six image buttons to this fragment. onClick then vibrates if
 * allowed, maps the pressed button to a command string from that block, and hands it to
 * sendToMelbeVelSocketAmbient with the ambient number.
 */
package com.melbevel.msatoapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melbevel.init.R;
import com.melbevel.utils.ScreenConf;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AppleTVFragment extends Fragment implements View.OnClickListener {

    private static final String AMBIENT_NUMBER_EXTRA = "AppTVAmbientNumber";
    private static final String AMBIENT_NAME_EXTRA = "AppTVScreenNumber";
    int ambientNumber;
    String ambientName;

    /**
     * Command block for this ambient, filled in onCreateView. It stays null if any step of the
     * JSON lookup fails, and each lookup in onClick then throws a NullPointerException that is
     * caught there.
     */
    JSONObject AppleTvComandos;

    /**
     * The values go into the fragment's argument Bundle so the platform can rebuild the fragment
     * with the same ambient after recreation.
     */
    public static AppleTVFragment newInstance(int ambientNumber, String ambientName) {
        AppleTVFragment fragment = new AppleTVFragment();
        Bundle args = new Bundle();
        args.putInt(AMBIENT_NUMBER_EXTRA, ambientNumber);
        args.putString(AMBIENT_NAME_EXTRA, ambientName);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        ambientName = getArguments().getString(AMBIENT_NAME_EXTRA);
        ambientNumber = getArguments().getInt(AMBIENT_NUMBER_EXTRA);

        ScreenConf sc = (ScreenConf) getActivity().getApplication();
        // The first element picks the server address and the second the index of the central
        // inside that server's JSON array.
        ArrayList<Integer> inicesDaCentral = sc.getCentralNumber(ambientNumber);

        String serverIP = sc.getServerip(inicesDaCentral.get(0));
        try {
            // The path is the data keyed by server IP, then the central at the second index, then
            // configs, then AppleTV. A JSONException at any step is only logged and leaves the
            // field as it was.
            AppleTvComandos = sc.getData().getJSONArray(serverIP).getJSONObject(inicesDaCentral.get(1)).getJSONObject("configs").getJSONObject("AppleTV");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        View rootView = inflater.inflate(R.layout.fragment_appletv, container, false);

        ImageButton playpause_button = (ImageButton) rootView.findViewById(R.id.apptv_playpause);
        playpause_button.setOnClickListener(this);

        ImageButton menu_button = (ImageButton) rootView.findViewById(R.id.apptv_menu);
        menu_button.setOnClickListener(this);

        ImageButton microfone_button = (ImageButton) rootView.findViewById(R.id.apptv_microphone);
        microfone_button.setOnClickListener(this);

        ImageButton tv_button = (ImageButton) rootView.findViewById(R.id.apptv_tv);
        tv_button.setOnClickListener(this);

        ImageButton volup_button = (ImageButton) rootView.findViewById(R.id.apptv_volup);
        volup_button.setOnClickListener(this);

        ImageButton voldown_button = (ImageButton) rootView.findViewById(R.id.apptv_voldown);
        voldown_button.setOnClickListener(this);

        TextView tv = (TextView) rootView.findViewById(R.id.cenario_title);
        tv.setText(ambientName + " - " + "Apple TV");

        return rootView;
    }

    @Override
    public void onClick(View v) {


        // Vibration is on unless the user turned vibratePref off, because the default true applies
        // when the preference was never saved.
        SharedPreferences prefs = getActivity().getSharedPreferences("generalPrefs", Context.MODE_PRIVATE);
        Boolean allowVibrate = prefs.getBoolean("vibratePref", true);
        if (allowVibrate) {
            Vibrator vib = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            vib.vibrate(100);
        }

        // btn keeps this initial value when the view id matches no case or when the lookup throws,
        // and that value is still sent below.
        String btn = "";
        try {
            switch (v.getId()) {
                case R.id.apptv_playpause:
                    btn = AppleTvComandos.getString("comandoPLAY");
                    break;
                case R.id.apptv_menu:
                    btn = AppleTvComandos.getString("comandoMENU");
                    break;
                case R.id.apptv_microphone:
                    btn = AppleTvComandos.getString("comandoMIC");
                    break;
                case R.id.apptv_tv:
                    btn = AppleTvComandos.getString("comandoTV");
                    break;
                case R.id.apptv_volup:
                    btn = AppleTvComandos.getString("comandoVOL+");
                    break;
                case R.id.apptv_voldown:
                    btn = AppleTvComandos.getString("comandoVOL-");
                    break;
            }
        } catch (JSONException | NullPointerException ignored) {
        }

        ((ScreenConf) getActivity().getApplication()).sendToMelbeVelSocketAmbient(btn, ambientNumber);
    }
}
