/*
 * Builds one page of a TV remote for one ambient: screen 0 shows the main TV controls and screen 1
 * shows a numeric pad. When the view is created, the fragment reads its arguments and copies the
 * ambient's TV command strings from the application's JSON data into a table. It then attaches one
 * shared click listener to every button on the page. On each click, the listener optionally
 * vibrates, looks up the button's command in that table and passes it, with the ambient number, to
 * the application's socket sender.
 */
package com.melbevel.msatoapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melbevel.init.R;
import com.melbevel.utils.ScreenConf;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/*

	This class represents each of the pieces of the Fragments of the Slider

*/
public class TVPieceOfFragment extends Fragment{

	private final int NUM_SCREENS = 2;

	// Extras
	private static final String AMBIENT_NAME_EXTRA = "TvAmbientName";
	/**
	 * Bundle keys written by newInstance and read back in onCreateView, so both sides must use the
	 * same constant; a missing int reads back as 0, which selects screen 0.
	 */
	private static final String AMBIENT_NUMBER_EXTRA = "TvAmbientNumber";
	private static final String SERVER_IP = "ServerIp";
	private static final String AMBIENT_NUMBER_SCREEN = "TvScreenNumber";

	// Variables
	private ScreenConf sc;
	/**
	 * Maps a command name such as "VOL+" to its protocol string; it is refilled on each
	 * onCreateView and read on every click.
	 */
	private Hashtable<String, String> tvProtocol;
    private String ambientName;
    private int ambientNumber;
    private int screenNumber;
    /**
     * Held only in this fragment instance and starting false, so the first power press after the
     * view is created picks the optional power command.
     */
    private boolean powerState = false;

	// Creates the Fragment with the given number
	public static TVPieceOfFragment newInstance(int ambientNumber, int screenNumber, String ambientName){
		// ambientNumber selects the ambient's configuration, and screenNumber (0 or 1) selects
		// which layout and button set this page gets.
		TVPieceOfFragment f = new TVPieceOfFragment();

		// Setting the properties
		Bundle args = new Bundle();
        args.putInt(AMBIENT_NUMBER_EXTRA, ambientNumber);
        args.putString(AMBIENT_NAME_EXTRA, ambientName);
        args.putInt(AMBIENT_NUMBER_SCREEN, screenNumber);
        f.setArguments(args);

        return f;

	}


	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {


        // Gets the ambient name
        this.ambientName = this.getArguments().getString(AMBIENT_NAME_EXTRA);

        // Gets the number of the screen
        this.screenNumber = this.getArguments().getInt(AMBIENT_NUMBER_SCREEN);

        this.ambientNumber = this.getArguments().getInt(AMBIENT_NUMBER_EXTRA);

        // Setting the protocol table
        this.tvProtocol = new Hashtable<String, String>();

        LinearLayout ly = null;

        // Any screen number other than 0 or 1 leaves ly null, so no listeners are set and the
        // method returns null.
        if(screenNumber == 0){
        	// Inflating the layout
            ly = (LinearLayout) inflater.inflate(R.layout.tv_layout,
                    container, false);

            // Setting the Title
            TextView cenarioTitle = (TextView) ly.findViewById(R.id.cenario_title);
            // Both screens show the same title, for example "Living - TV".
            cenarioTitle.setText(this.ambientName + " - " + "TV");
        } else if (screenNumber == 1){
        	// Inflating the layout
            ly = (LinearLayout) inflater.inflate(R.layout.numeric_pad_layout,
                    container, false);

            // Setting the Title
            TextView cenarioTitle = (TextView) ly.findViewById(R.id.cenario_title);
            cenarioTitle.setText(this.ambientName + " - " + "TV");
        }

        // Getting the information passed into the app
        sc = (ScreenConf)getActivity().getApplication();

        // Restarts the Activity when no server ip is loaded
     	if(sc.getServerip(0) == null) {
     		// Grabs the current Intent, including the extras
     		Intent reload = getActivity().getIntent();

     		// finishes the Activity
     		getActivity().finish();

     		// Re-instantiates the Activity with the same Intent
     		startActivity( reload );
     		// Returning before getProtocols matters, because that method reads the server IP and
     		// the JSON data for it.
     		return null;
     	}
     	
        // Gets all protocols
        getProtocols();

        // Setting listener
        tvScreenListener = new View.OnClickListener() {
        	public void onClick(View v) {
        		// Every button on both screens routes here; sendTVCommand tells them apart by view
        		// id.
        		sendTVCommand(v);
        	}
        };

        // Must run after tvScreenListener is assigned, because setEventListeners attaches that
        // field to each button.
        setEventListeners(ly);

        return ly;
	}


	// Gets all protocols from the JSON object and add to a Hash table
	private void getProtocols() {

		// The first element picks the server IP, and the second picks the entry inside that
		// server's JSON array.
		ArrayList<Integer> central = sc.getCentralNumber(ambientNumber);

		// Getting the server IP
		String ip_server = sc.getServerip(central.get(0));
		try {
			if (ip_server == null) {
				Log.d("DEBUG", "It's Wrong!!");
			}

        	// Logs the ambient number
			Log.d("DEBUG", ambientNumber + "");

			// Get the first JSON object with the configs
        	JSONObject jo = sc.getData().getJSONArray(ip_server).getJSONObject(central.get(1));
        	// The lookup path is data[ip][index].configs.tv; a missing level throws JSONException,
        	// which is caught below.
        	jo = jo.getJSONObject("configs");

        	// Get the specific JSON object related to the TV protocols
        	jo = jo.getJSONObject("tv");

        	// Each name is looked up in JSON under the prefix "comando", so "CH+" is read from
        	// "comandoCH+".
        	String[] allComands = {"INFO", "POWER", "POWERopt", "VOL+", "VOL-",
	   				 "MUTE", "CH+", "CH-", "SETUP", "SETDOWN",
	   				 "SETRIGHT", "SETLEFT", "ENTER", "MENU", "EXIT",
	   				 "RETURN", "TOOLS", "SOURCE", "GUIDE", "GREEN",
	   				 "RED", "BLUE", "YELLOW", "CH0", "CH1",
	   				 "CH2", "CH3", "CH4", "CH5", "CH6",
	   				 "CH7", "CH8", "CH9", "PONTO"};

        	String comando;

        	for(int i = 0; i < allComands.length; i++){
        		comando = allComands[i];
        		String comando_full = "comando"+comando;
        		// Only keys present in JSON are stored, so lookups for commands this TV lacks
        		// return null from the table.
        		if (jo.has(comando_full)) {
        			this.tvProtocol.put(comando, jo.getString(comando_full));
                }
        	}

        } catch (JSONException e1) {
        	// A failure leaves the table holding only the commands added before it, possibly none.
        	e1.printStackTrace();
        }

    }



	// This method sends the command for the tv
	private void sendTVCommand(View view){

		String command = "erro";
		// Uses the same "generalPrefs" file and "vibratePref" key as the vibration setting; if the
		// key was never written, vibration defaults to on.
		SharedPreferences settings = getActivity().getSharedPreferences("generalPrefs", Context.MODE_PRIVATE);

		// Flag that dictates if the vibrate is selected or no
		boolean vibrate = settings.getBoolean("vibratePref", true);

		// If its selected, the device vibrates
		if (vibrate) {
			Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
			// Vibrates for 100 ms on every click, before the command is resolved.
			v.vibrate(100);
		}

		// Setting the right protocol
		switch (view.getId()){
		// Each view id maps to one command name, and the numeric pad's enter and the direction
		// pad's ok both send ENTER.
		case R.id.tv_button_blue:
			command = tvProtocol.get("BLUE");
		break;
		case R.id.tv_button_exit:
			command = tvProtocol.get("EXIT");
		break;
		case R.id.tv_button_green:
			command = tvProtocol.get("GREEN");
		break;
		case R.id.tv_button_guide:
			command = tvProtocol.get("GUIDE");
		break;
		case R.id.tv_button_info:
			command = tvProtocol.get("INFO");
		break;
		case R.id.tv_button_power:
			String power = "POWER";
			// POWERopt is used only when it exists, does not contain "NOACTION" and powerState is
			// false; with both power commands configured, presses alternate POWERopt, POWER,
			// POWERopt, and so on.
			if((tvProtocol.get("POWERopt") != null) && (!tvProtocol.get("POWERopt").contains("NOACTION")) && (!powerState)){
				power = "POWERopt";
			}
			command = tvProtocol.get(power);
			// Toggles the tracked power state
			powerState = !powerState;
		break;
		case R.id.tv_button_red:
			command = tvProtocol.get("RED");
		break;
		case R.id.tv_button_return:
			command = tvProtocol.get("RETURN");
		break;
		case R.id.tv_button_yellow:
			command = tvProtocol.get("YELLOW");
		break;
		case R.id.tv_mute:
			command = tvProtocol.get("MUTE");
		break;
		case R.id.tv_real_button_input:
			command = tvProtocol.get("SOURCE");
		break;
		case R.id.tv_real_button_menu:
			command = tvProtocol.get("MENU");
		break;
		case R.id.tv_real_button_tools:
			command = tvProtocol.get("TOOLS");
		break;
		case R.id.tvch_down:
			command = tvProtocol.get("CH-");
		break;
		case R.id.tvch_up:
			command = tvProtocol.get("CH+");
		break;
		case R.id.tvpad_down:
			command = tvProtocol.get("SETDOWN");
		break;
		case R.id.tvpad_left:
			command = tvProtocol.get("SETLEFT");
		break;
		case R.id.tvpad_ok:
			command = tvProtocol.get("ENTER");
		break;
		case R.id.tvpad_right:
			command = tvProtocol.get("SETRIGHT");
		break;
		case R.id.tvpad_up:
			command = tvProtocol.get("SETUP");
		break;
		case R.id.tvvol_down:
			command = tvProtocol.get("VOL-");
		break;
		case R.id.tvvol_up:
			command = tvProtocol.get("VOL+");
		break;
		case R.id.numPadN0:
			command = tvProtocol.get("CH0");
		break;
		case R.id.numPadN1:
			command = tvProtocol.get("CH1");
		break;
		case R.id.numPadN2:
			command = tvProtocol.get("CH2");
		break;
		case R.id.numPadN3:
			command = tvProtocol.get("CH3");
		break;
		case R.id.numPadN4:
			command = tvProtocol.get("CH4");
		break;
		case R.id.numPadN5:
			command = tvProtocol.get("CH5");
		break;
		case R.id.numPadN6:
			command = tvProtocol.get("CH6");
		break;
		case R.id.numPadN7:
			command = tvProtocol.get("CH7");
		break;
		case R.id.bt1:
			command = tvProtocol.get("CH8"); // bt1 sends the 8 command
		break;
		case R.id.numPadN9:
			command = tvProtocol.get("CH9");
		break;
		case R.id.numPadEnter:
			command = tvProtocol.get("ENTER");
		break;
		case R.id.numPadDot:
			command = tvProtocol.get("PONTO");
		break;
		}

		// Send the command to the IP
		sc.sendToMelbeVelSocketAmbient(command, this.ambientNumber);

	}

	//-------------------------Listeners------------------------------

    // Tv screen commands listener
    private View.OnClickListener tvScreenListener;

    // Sets the listeners
    private void setEventListeners(LinearLayout ly) {
    	 // ----------------------- Pad especial --------------------

    	ImageButton inTV;

    	// Ids wired on screen 0; all of them must exist in tv_layout, because each lookup result
    	// is used without a null check.
    	int arrayCirclePadInTV[] = {
        	R.id.tv_button_power,
        	R.id.tv_button_input,
        	R.id.tv_button_tools,
        	R.id.tv_button_red,
        	R.id.tv_button_green,
        	R.id.tv_button_yellow,
        	R.id.tv_button_blue,

        	R.id.tv_button_menu,
        	R.id.tvpad_left,
        	R.id.tvpad_right,
        	R.id.tvpad_up,
        	R.id.tvpad_down,
        	R.id.tvpad_ok,
        	R.id.tv_button_exit,

        	R.id.tvch_up,
        	R.id.tvch_down,

        	R.id.tvvol_up,
        	R.id.tvvol_down,

        	R.id.tv_button_info,
        	R.id.tv_button_return,
        	R.id.tv_button_guide,
        	R.id.tv_mute
        	};

    	if(this.screenNumber == 0){
    		for(int i=0; i<arrayCirclePadInTV.length; i++) {
    			// These three ids are RelativeLayouts whose first child is the clickable
    			// ImageButton, so the listener is attached to that child and not to the layout.
    			if(arrayCirclePadInTV[i] == R.id.tv_button_input || arrayCirclePadInTV[i] == R.id.tv_button_menu || arrayCirclePadInTV[i] == R.id.tv_button_tools ) {
    		        RelativeLayout rl = (RelativeLayout) ly.findViewById(arrayCirclePadInTV[i]);
    		        inTV = (ImageButton) rl.getChildAt(0);
    		        inTV.setOnClickListener(tvScreenListener);
    		    }else {
    		        inTV = (ImageButton) ly.findViewById(arrayCirclePadInTV[i]);
    		        inTV.setOnClickListener(tvScreenListener);
    		    }
    		}

    	} else if(this.screenNumber == 1){

    		// Setting Listeners
    		Button numButton;

    		// Ids wired on screen 1; each must be a Button in numeric_pad_layout, and bt1 appears
    		// in place of an eighth numeric id.
    		int arrayNumberPadTV[] = {
    				R.id.numPadN0,
    				R.id.numPadN1,
    				R.id.numPadN2,
    				R.id.numPadN3,
    				R.id.numPadN4,
    				R.id.numPadN5,
    				R.id.numPadN6,
    				R.id.numPadN7,
    				R.id.numPadN9,
    				R.id.bt1,
    				R.id.numPadEnter,
    				R.id.numPadDot
                    };

    		// All pad buttons share tvScreenListener, so any new button also needs a matching case
    		// in sendTVCommand to get a command.
    		for(int i=0; i<arrayNumberPadTV.length; i++) {
    			numButton = (Button) ly.findViewById(arrayNumberPadTV[i]);
    			numButton.setOnClickListener(tvScreenListener);
    		}
    	}



    }



}
