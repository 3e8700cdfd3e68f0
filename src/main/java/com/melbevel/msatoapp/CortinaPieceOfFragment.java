/*
 * Shows one curtain page of an ambient: a picture plus up, down, left, right and stop buttons,
 * each sending that curtain's command to the ambient's socket. getProtocols picks this page's
 * config out of ScreenConf's data by ambient and screen number and keeps it in cortinaJSON.
 * onCreateView then uses it to choose the picture and hide buttons whose command is "NOACTION",
 * and sendCortinaCommand reads the command for the clicked button from it on each click.
 */
package com.melbevel.msatoapp;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melbevel.init.R;
import com.melbevel.utils.ScreenConf;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CortinaPieceOfFragment extends Fragment {

    private static final String AMBIENT_NUMBER_EXTRA = "CortinaAmbientNumber";
    private static final String AMBIENT_NAME_EXTRA = "CortinaAmbientName";
    private static final String AMBIENT_NUMBER_SCREEN = "CortinaScreenNumber";
    private ScreenConf sc;
    private int ambientNumber;
    private int screenNumber;
    private String ambientName;
    // Empty until getProtocols finds this page's entry, so a missing entry fails as a JSONException.
    private JSONObject cortinaJSON = new JSONObject();

    public static CortinaPieceOfFragment newInstance(int ambientNumber, int screenNumber, String ambientName) {
        CortinaPieceOfFragment fragment = new CortinaPieceOfFragment();
        Bundle args = new Bundle();
        args.putInt(AMBIENT_NUMBER_EXTRA, ambientNumber);
        args.putString(AMBIENT_NAME_EXTRA, ambientName);
        args.putInt(AMBIENT_NUMBER_SCREEN, screenNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public CortinaPieceOfFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ambientName = getArguments().getString(AMBIENT_NAME_EXTRA);
        screenNumber = getArguments().getInt(AMBIENT_NUMBER_SCREEN);
        ambientNumber = getArguments().getInt(AMBIENT_NUMBER_EXTRA);
        sc = (ScreenConf) getActivity().getApplication();
        // Must run before the checks below, which all read cortinaJSON.
        getProtocols();
        LinearLayout thisFragment = (LinearLayout) inflater.inflate(R.layout.cortina_fragment, container, false);
        TextView ambientTitle = (TextView)thisFragment.findViewById(R.id.cenario_title);

        ambientTitle.setText(ambientName+" - Cortina");

        // All setup shares one try: a missing key skips every later step, so the buttons after it
        // keep their layout visibility and get no click listener.
        try {
            // Only the type "persiana" swaps the picture; any other type keeps the layout's
            // default image.
            if (cortinaJSON.getString("tipo").equals("persiana")){
                ((ImageView)thisFragment.findViewById(R.id.cortina_fragment_image)).setImageResource(R.drawable.persiana_500x500);
            }
            ImageButton image = ((ImageButton) thisFragment.findViewById(R.id.cortina_seta_baixo));
            // A "NOACTION" button is hidden but still gets its listener; INVISIBLE keeps its space
            // in the layout, so the other buttons do not shift.
            if (cortinaJSON.getString("comandoPARABAIXO").equals("NOACTION")) image.setVisibility(View.INVISIBLE);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendCortinaCommand(v);
                }
            });

            image = ((ImageButton) thisFragment.findViewById(R.id.cortina_seta_cima));
            if (cortinaJSON.getString("comandoPARACIMA").equals("NOACTION")) image.setVisibility(View.INVISIBLE);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendCortinaCommand(v);
                }
            });

            image = ((ImageButton) thisFragment.findViewById(R.id.cortina_seta_esquerda));
            if (cortinaJSON.getString("comandoESQUERDA").equals("NOACTION")) image.setVisibility(View.INVISIBLE);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendCortinaCommand(v);
                }
            });

            image = ((ImageButton) thisFragment.findViewById(R.id.cortina_seta_direita));
            if (cortinaJSON.getString("comandoDIREITA").equals("NOACTION")) image.setVisibility(View.INVISIBLE);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendCortinaCommand(v);
                }
            });

            image = ((ImageButton) thisFragment.findViewById(R.id.cortina_parar));
            if (cortinaJSON.getString("comandoPARAR").equals("NOACTION")) image.setVisibility(View.INVISIBLE);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendCortinaCommand(v);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return thisFragment;
    }


    /**
     * The page key is "0" followed by the one-based screen number: screen 0 reads "01" and screen
     * 2 reads "03". If any step fails, cortinaJSON keeps the value it had before.
     */
    private void getProtocols() {
        ArrayList<Integer> ambientInformation = sc.getCentralNumber(ambientNumber);
        String centralIP = sc.getServerip(ambientInformation.get(0));
        try {
            cortinaJSON = sc.getData().getJSONArray(centralIP).getJSONObject(ambientInformation.get(1))
                    .getJSONObject("configs").getJSONObject("cortina").getJSONObject("0"+(screenNumber+1));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the clicked view's id to its command key; an id not in the switch leaves cmd as "Erro",
     * and that string is still sent.
     */
    private void sendCortinaCommand(View v) {
        String cmd = "Erro";
        try {
            switch (v.getId()) {
                case R.id.cortina_seta_direita:
                    cmd = cortinaJSON.getString("comandoDIREITA");
                    break;

                case R.id.cortina_seta_esquerda:
                    cmd = cortinaJSON.getString("comandoESQUERDA");
                    break;

                case R.id.cortina_seta_baixo:
                    cmd = cortinaJSON.getString("comandoPARABAIXO");
                    break;

                case R.id.cortina_seta_cima:
                    cmd = cortinaJSON.getString("comandoPARACIMA");
                    break;

                case R.id.cortina_parar:
                    cmd = cortinaJSON.getString("comandoPARAR");
                    break;
            }

            // Vibrates for 100 ms before sending unless the "vibratePref" preference is false; a
            // missing preference counts as true.
            if (getActivity().getSharedPreferences("generalPrefs", Context.MODE_PRIVATE).getBoolean("vibratePref", true)) {
                Vibrator v1 = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                v1.vibrate(100);
            }

            // Only reached when the lookup succeeded; a missing key jumps to the catch, which
            // shows a short toast and sends nothing.
            sc.sendToMelbeVelSocketAmbient(cmd, ambientNumber);
        }
        catch (JSONException e){
            e.printStackTrace();
            Toast.makeText(getActivity(),"Problemas ao enviar comando",Toast.LENGTH_SHORT).show();
        }

    }
}
