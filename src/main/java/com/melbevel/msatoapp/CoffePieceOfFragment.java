/*
 * Shows a coffee page for one ambient with seven level buttons and a save button, and sends the
 * chosen level to a central as a "[CAFE:n]" command. newInstance stores the ambient number, screen
 * number and name in the argument bundle, and onCreateView reads them back before building the
 * view. onCreateView also takes the application-wide ScreenConf, fills caboSatProtocol from its
 * stored JSON, and wires the buttons. Clicking a level button selects it and every button before
 * it, so the selected buttons form a run starting at the first; save reads the highest selected
 * index.
 */
package com.melbevel.msatoapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melbevel.init.R;
import com.melbevel.utils.ScreenConf;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class CoffePieceOfFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {

    /**
     * Bundle keys under which newInstance stores the arguments that onCreateView reads back.
     */
    private static final String AMBIENT_NUMBER_EXTRA = "CaboSatAmbientNumber";
    private static final String AMBIENT_NAME_EXTRA = "CaboSatAmbientName";
    private static final String AMBIENT_NUMBER_SCREEN = "CaboSatScreenNumber";
    /**
     * Maps each command name to the string read from the ambient's cabosat config; filled by
     * getProtocols.
     */
    private Hashtable<String, String> caboSatProtocol;
    private ImageView imageView;
    /**
     * Seven level buttons, index 0 being the lowest; their selected states together encode the
     * chosen level.
     */
    ImageButton[] barButton;
    private ScreenConf sc;
    private int ambientNumber;
    private int screenNumber;
    private String ambientName;
    Button save;

    /**
     * Arguments go into a Bundle rather than fields, so they are still there when the system
     * recreates the fragment through the empty constructor.
     */
    public static CoffePieceOfFragment newInstance(int ambientNumber, int screenNumber, String ambientName) {
        CoffePieceOfFragment fragment = new CoffePieceOfFragment();
        Bundle args = new Bundle();
        args.putInt(AMBIENT_NUMBER_EXTRA, ambientNumber);
        args.putString(AMBIENT_NAME_EXTRA, ambientName);
        args.putInt(AMBIENT_NUMBER_SCREEN, screenNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public CoffePieceOfFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        barButton = new ImageButton[7];
        ambientName = getArguments().getString(AMBIENT_NAME_EXTRA);
        screenNumber = getArguments().getInt(AMBIENT_NUMBER_SCREEN);
        ambientNumber = getArguments().getInt(AMBIENT_NUMBER_EXTRA);
        caboSatProtocol = new Hashtable<>();
        // ScreenConf is the application object; getProtocols reads from it, so this cast must come
        // before that call.
        sc = (ScreenConf) getActivity().getApplication();
        getProtocols();
        LinearLayout thisFragment = (LinearLayout) inflater.inflate(R.layout.activity_coffee_fragment, container, false);
        TextView ambientTitle = (TextView)thisFragment.findViewById(R.id.cenario_title);
        ambientTitle.setText(ambientName+"- Café");

        save = (Button)thisFragment.findViewById(R.id.coffee_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Define aplitude
                int aplitude = -1;
                // Scans from the top down, so the first selected button found is the highest
                // level: with only index 0 selected aplitude is 1, and with indices 0–4 selected
                // the scan stops at i=4 and gives 5. If none is selected, -1 is sent.
                for (int i = barButton.length - 1; i >= 0; i--) {
                    if (barButton[i].isSelected()) {
                        aplitude = i + 1;
                        break;
                    }
                }
                String command = "[CAFE:" + aplitude + "]";
                // The command goes to central number 0 whatever ambientNumber is.
                sc.sendToMelbeVelSocketCentral(command, 0, true);
            }
        });

        barButton[0] = (ImageButton) thisFragment.findViewById(R.id.coffe_1_bar);
        barButton[1] = (ImageButton) thisFragment.findViewById(R.id.coffe_2_bar);
        barButton[2] = (ImageButton) thisFragment.findViewById(R.id.coffe_3_bar);
        barButton[3] = (ImageButton) thisFragment.findViewById(R.id.coffe_4_bar);
        barButton[4] = (ImageButton) thisFragment.findViewById(R.id.coffe_5_bar);
        barButton[5] = (ImageButton) thisFragment.findViewById(R.id.coffe_6_bar);
        barButton[6] = (ImageButton) thisFragment.findViewById(R.id.coffe_7_bar);

        // Level 1 is selected at start, so a save with no clicks sends "[CAFE:1]".
        barButton[0].setSelected(true);
        // The fragment itself handles clicks for all seven buttons; see onClick.
        for(int i=0;i<7;i++){
            barButton[i].setOnClickListener(this);
        }

        return thisFragment;
    }

    /**
     * getCentralNumber gives a list whose element 0 picks the server IP and element 1 indexes this
     * ambient's entry in that IP's JSON array. Each name X is read from key "comandoX" of the
     * cabosat config; a missing key throws and ends the loop, keeping only the entries put before
     * it.
     */
    private void getProtocols() {
        ArrayList<Integer> ambientInformation = sc.getCentralNumber(ambientNumber);
        String centralIP = sc.getServerip(ambientInformation.get(0));
        try {
            JSONObject data = sc.getData().getJSONArray(centralIP).getJSONObject(ambientInformation.get(1)).getJSONObject("configs").getJSONObject("cabosat");
            String[] commandsToLoad = {"POWER", "VOL+", "VOL-", "MUTE", "CH+", "CH-", "SETUP", "SETDOWN", "SETRIGHT", "SETLEFT", "ENTER", "MENU", "MAIS", "RETURN", "TOOLS", "SOURCE", "INFO", "CINE_SKY", "GUIA", "CH0", "CH1", "CH2", "CH3", "CH4", "CH5", "CH6", "CH7", "CH8", "CH9", "GREEN", "RED", "BLUE", "YELLOW"};
            for (String s : commandsToLoad) {
                caboSatProtocol.put(s, data.getString("comando" + s));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendCaboSatCommand(View v) {
        String cmd = "Erro";
        sc.sendToMelbeVelSocketAmbient(cmd, ambientNumber);
    }

    /**
     * Selects every button up to and including the clicked one and clears the rest: clicking index
     * 2 leaves 0–2 selected and 3–6 cleared. A view that is none of the buttons ends the first
     * loop with active at 7, so all seven are selected and none cleared.
     */
    @Override
    public void onClick(View v) {
        int active;
        //Mark Barbuttons up to one you clicked
        for (active = 0; active < 7; active++) {
            if (v == barButton[active]) {
                barButton[active].setSelected(true);
                break;
            } else barButton[active].setSelected(true);
        }
        //Unmark Barbuttons after the one you clicked
        for (int i = active + 1; i < 7; i++) {
            barButton[i].setSelected(false);
        }

    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // A press is handled as a click and a release sets imageView to the control pad drawable;
        // other actions return false, so they are left to other handlers.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onClick(view);
                return true;
            case MotionEvent.ACTION_UP:
                imageView.setImageResource(R.drawable.controlpad);
                return true;
            default:
                return false;
        }
    }
}
