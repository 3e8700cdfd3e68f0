/*
 * Shows a remote-control pad for one ambient and sends that ambient the command string configured
 * for each pressed button. onCreateView resolves the ambient to a central and a position within
 * it. It then takes the command object stored under that ambient's configs in the application's
 * data. Menu and play buttons act on click. Directional and select buttons act on touch: pressing
 * sends the command and shows a pressed image, and releasing restores the idle wheel image.
 */
package com.melbevel.msatoapp;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melbevel.init.R;
import com.melbevel.utils.ScreenConf;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AppleTV3Fragment extends Fragment implements View.OnClickListener, View.OnTouchListener{

    /**
     * Argument keys; the fragment must be built with newInstance so that onCreateView finds both
     * values in getArguments.
     */
    private static final String AMBIENT_NUMBER_EXTRA = "AppTVAmbientNumber";
    private static final String AMBIENT_NAME_EXTRA = "AppTVScreenNumber";
    String  ambientName;
    int ambientNumber;
    ImageView imageCentro;
    JSONObject AppleTvComandos;

    public static AppleTV3Fragment newInstance(int ambientNumber, String ambientName) {

        AppleTV3Fragment fragment = new AppleTV3Fragment();
        Bundle args = new Bundle();
        args.putInt(AMBIENT_NUMBER_EXTRA, ambientNumber);
        args.putString(AMBIENT_NAME_EXTRA, ambientName);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {

        ambientName = getArguments().getString(AMBIENT_NAME_EXTRA);
        ambientNumber = getArguments().getInt(AMBIENT_NUMBER_EXTRA);
        ScreenConf sc = (ScreenConf) getActivity().getApplication();
        // The returned list holds the central index at position 0 and the ambient's position
        // within that central's ambient array at position 1, as read below.
        ArrayList<Integer> central = sc.getCentralNumber(ambientNumber);

        int centralNumber = central.get(0);
        String ip = sc.getServerip(centralNumber);
        int ambientPosition = central.get(1);

        // pega no json da centrl todos os cenarios e escolhe apenas os do ambiente escolhido pelo usuario
        JSONObject everything = sc.getData();
        try {
            // pega o ambiente dentro do json da central
            JSONObject scenarios = everything.getJSONArray(ip).getJSONObject(ambientPosition).getJSONObject("configs");
            // pega o objeto que possui todos os comandos da appletv3
            AppleTvComandos = scenarios.getJSONObject("AppleTV3");
        } catch (JSONException e) {
            e.printStackTrace();
            // Missing configuration aborts view creation with a RuntimeException, instead of
            // showing buttons that have no commands.
            throw new RuntimeException(e.getMessage());
        }

        View inflated = inflater.inflate(R.layout.fragment_appletv3,container,false);


        imageCentro = (ImageButton) inflated.findViewById(R.id.background);

        ((ImageButton) inflated.findViewById(R.id.apptv_menu)).setOnClickListener(this);
        ((ImageButton) inflated.findViewById(R.id.apptv_playpause)).setOnClickListener(this);
        ((Button) inflated.findViewById(R.id.apptv_left_button)).setOnTouchListener(this);
        ((Button) inflated.findViewById(R.id.apptv_right_button)).setOnTouchListener(this);
        ((Button) inflated.findViewById(R.id.apptv_bottom_button)).setOnTouchListener(this);
        ((Button) inflated.findViewById(R.id.apptv_top_button)).setOnTouchListener(this);
        ((Button) inflated.findViewById(R.id.apptv_select_button)).setOnTouchListener(this);
        ((TextView) inflated.findViewById(R.id.cenario_title)).setText(ambientName + " - Apple TV 3");

        return inflated;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true for ACTION_DOWN claims the gesture, so the matching ACTION_UP reaches
        // this listener and can reset the image.
        switch ( event.getAction() ) {
            //on screen touch
            case MotionEvent.ACTION_DOWN:
                Log.d("DEBUG", "CLICK");
                // Touch-driven buttons reuse onClick, so the vibration, image change and send
                // happen once per press rather than on release.
                onClick(v);
                return true;
            case MotionEvent.ACTION_UP:
                imageCentro.setImageResource(R.drawable.appletv3_whell);
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onClick(View v) {

        android.content.SharedPreferences prefs = getActivity().getSharedPreferences(
                    "generalPrefs", Context.MODE_PRIVATE);
        // Vibration is on when the preference was never set; each press gives a 100 ms pulse.
        boolean vibrate = prefs.getBoolean("vibratePref", true);

        if (vibrate) {
                    Vibrator vib = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE); // Get instance of Vibrator from current Context
                    vib.vibrate(100);
        }

        // Stays empty for a view id that the switch does not handle, and is sent to the ambient as
        // is.
        String comando = "";
        try {
            switch (v.getId()) {
                case R.id.apptv_playpause:
                    comando = AppleTvComandos.getString("comandoPLAY");
                    break;
                case R.id.apptv_menu:
                    comando = AppleTvComandos.getString("comandoMENU");
                    break;
                case R.id.apptv_bottom_button:
                    imageCentro.setImageResource(R.drawable.botao_direcional_baixo);
                    comando = AppleTvComandos.getString("comandoDOWN");
                    break;
                case R.id.apptv_left_button:
                    imageCentro.setImageResource(R.drawable.botao_direcional_esquerdo);
                    comando = AppleTvComandos.getString("comandoLEFT");
                    break;
                case R.id.apptv_right_button:
                    imageCentro.setImageResource(R.drawable.botao_direcional_direita);
                    comando = AppleTvComandos.getString("comandoRIGHT");
                    break;
                case R.id.apptv_top_button:
                    imageCentro.setImageResource(R.drawable.botao_direcional_cima);
                    comando = AppleTvComandos.getString("comandoUP");
                    break;
                case R.id.apptv_select_button:
                    imageCentro.setImageResource(R.drawable.appletv3_center_selected_whell);
                    comando = AppleTvComandos.getString("comandoSELECT");
                    break;
            }
        }
        catch (JSONException e) {
            // if ambient has no these button JSON throws exception
        } catch (NullPointerException e){
            // commands or image may be missing; an empty command is sent
        }
        ((ScreenConf) getActivity().getApplication()).sendToMelbeVelSocketAmbient(comando, ambientNumber);
    }
}
