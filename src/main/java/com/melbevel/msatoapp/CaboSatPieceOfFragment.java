/*
 * Shows one of two cable/satellite remote-control pages for an ambient and sends the chosen
 * command strings. The pages are a control pad with power, volume, channel, menu and colour keys
 * for screen 0, and a numeric pad for screen 1. On view creation it reads its arguments and fills
 * a command table from the application's JSON configuration. It then inflates the layout for the
 * screen number and attaches listeners. Every press goes through sendCaboSatCommand, which may
 * vibrate, picks the command by view id and hands it to ScreenConf with the ambient number.
 * Direction-pad keys also swap the pad image on touch-down and restore it on touch-up.
 */
package com.melbevel.msatoapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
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

public class CaboSatPieceOfFragment extends Fragment implements
		View.OnClickListener, View.OnTouchListener {

	/**
	 * Bundle keys written by newInstance and read back in onCreateView; the slider fragment uses
	 * the same two ambient keys for its own arguments.
	 */
	private static final String AMBIENT_NUMBER_EXTRA = "CaboSatAmbientNumber";
	private static final String AMBIENT_NAME_EXTRA = "CaboSatAmbientName";
	private static final String AMBIENT_NUMBER_SCREEN = "CaboSatScreenNumber";

	/**
	 * Assigned only on screen 0; every use of it is on a path reached from the control-pad keys.
	 */
	private ImageView iv;
	private int screenNumber, ambientNumber;
	private ScreenConf sc;
	/**
	 * Maps command names such as "VOL+" to the strings configured for this ambient; names missing
	 * from the configuration have no entry.
	 */
	private Hashtable<String, String> caboSatProtocol;
	/**
	 * Flipped on every power press and used to alternate between the POWERopt and POWER commands.
	 */
	private boolean powerState;
	private String ambientName;

	/**
	 * screenNumber selects the page: 0 for the control pad, 1 for the numeric pad.
	 */
	public static CaboSatPieceOfFragment newInstance(int ambientNumber,
			int screenNumber, String ambientName) {
		CaboSatPieceOfFragment sf = new CaboSatPieceOfFragment();
		Bundle args = new Bundle();
		args.putInt(AMBIENT_NUMBER_EXTRA, ambientNumber);
		args.putString(AMBIENT_NAME_EXTRA, ambientName);
		args.putInt(AMBIENT_NUMBER_SCREEN, screenNumber);
		sf.setArguments(args);
		return sf;
	}

	public View onCreateView(LayoutInflater l, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ambientName = this.getArguments().getString(AMBIENT_NAME_EXTRA);
		screenNumber = this.getArguments().getInt(AMBIENT_NUMBER_SCREEN);
		ambientNumber = this.getArguments().getInt(AMBIENT_NUMBER_EXTRA);
		caboSatProtocol = new Hashtable<String, String>();
		// sc must be set before getProtocols, which reads the configuration through it.
		sc = (ScreenConf) this.getActivity().getApplication();
		LinearLayout rl = null;

		getProtocols();

		// Any screen number other than 0 or 1 leaves rl null; setEventListeners then attaches
		// nothing and no view is returned.
		if (screenNumber == 0) {
			rl = (LinearLayout) l.inflate(R.layout.activity_cabo_sat_fragment,
					container, false);
			TextView tv = (TextView) rl.findViewById(R.id.cenario_title);
			tv.setText(ambientName + "- Cabo/Satelite");
			iv = (ImageView) rl.findViewById(R.id.controlpad_image);
		} else if (screenNumber == 1) {
			rl = (LinearLayout) l.inflate(R.layout.numeric_pad_layout,
					container, false);
			TextView tv = (TextView) rl.findViewById(R.id.cenario_title);
			tv.setText(ambientName + " - Cabo/Satelite");
			// This local image view shows the numeric-pad icon; the field iv is left unset on this
			// page.
			ImageView iv = (ImageView) rl.findViewById(R.id.numpad_icon_id);
			iv.setImageResource(R.drawable.btn_sky_on);
		}

		setEventListeners(rl);

		return rl;
	}

	private void getProtocols() {
		// Element 0 of the list selects the server IP, and element 1 indexes that server's JSON
		// array, so the path read is data[serverip][cn[1]].configs.cabosat.
		ArrayList<Integer> cn = sc.getCentralNumber(ambientNumber);
		String serverip = sc.getServerip(cn.get(0));
		JSONObject dataArr;
		JSONObject configs;
		try {
			dataArr = sc.getData().getJSONArray(serverip)
					.getJSONObject(cn.get(1)).getJSONObject("configs");
			configs = dataArr.getJSONObject("cabosat");
			String[] protocolsArray = { "POWER", "POWERopt", "VOL+", "VOL-", "MUTE", 
					"CH+", "CH-", "SETUP", "SETDOWN", "SETRIGHT", "SETLEFT",
					"ENTER", "MENU", "MAIS", "RETURN", "TOOLS", "SOURCE", "INFO", "CINE_SKY", "GUIA", 
					"CH0", "CH1", "CH2", "CH3", "CH4", "CH5", "CH6", "CH7", "CH8", "CH9",
					"GREEN", "RED", "BLUE", "YELLOW", "DASH", "ENTERNUM"
					};

			// Commands missing from the configuration are skipped
			for (String i : protocolsArray) {
				try {
					// The configuration key is the name prefixed with "comando", for example
					// "comandoCH+" for "CH+".
					caboSatProtocol.put(i, configs.getString("comando" + i));
				} catch (JSONException e) {

				}
			}

		} catch (JSONException e) {

			// If any step of the lookup fails, the table stays empty and every later get returns
			// null.
			e.printStackTrace();
		}

	}

	/**
	 * command keeps "Erro" when the view id matches no case, but a matched key whose command is
	 * not configured yields null. The vibration preference defaults to on when it has never been
	 * saved.
	 */
	private void sendCaboSatCommand(View l) {
		String command = "Erro";
		SharedPreferences settings = this.getActivity().getSharedPreferences(
				"generalPrefs", Context.MODE_PRIVATE);
		boolean vibratePref = settings.getBoolean("vibratePref", true);
		if (vibratePref) {
			Vibrator v = (Vibrator) getActivity().getSystemService(
					Context.VIBRATOR_SERVICE);
			v.vibrate(100);
		}
		switch (l.getId()) {

		// Without a usable POWERopt, every press sends POWER. Otherwise presses alternate: the
		// first press (powerState false) sends POWERopt, the second sends POWER, the third
		// POWERopt again.
		case R.id.btCabSatPower:
			// Alternate between the optional power command and the regular one
			if (caboSatProtocol.get("POWERopt") == null
					|| caboSatProtocol.get("POWERopt").contains("NOACTION")
					|| powerState) {
				command = caboSatProtocol.get("POWER");
			} else {
				command = caboSatProtocol.get("POWERopt");
			}
			powerState = !powerState;
			break;

		// Direction keys set the pad image to show the pressed direction; onTouch restores the
		// plain pad on ACTION_UP.
		case R.id.btn_centro:
			iv.setImageResource(R.drawable.controlpad_enter);
			command = caboSatProtocol.get("ENTER");
			break;
		case R.id.btn_baixo:
			iv.setImageResource(R.drawable.controlpad_down);
			command = caboSatProtocol.get("SETDOWN");
			break;
		case R.id.btn_cima:
			iv.setImageResource(R.drawable.controlpad_up);
			command = caboSatProtocol.get("SETUP");
			break;
		case R.id.btn_direita:
			iv.setImageResource(R.drawable.controlpad_right);
			command = caboSatProtocol.get("SETRIGHT");
			break;
		case R.id.btn_esquerda:
			iv.setImageResource(R.drawable.controlpad_left);
			command = caboSatProtocol.get("SETLEFT");
			break;
		case R.id.tv_mute:
			command = caboSatProtocol.get("MUTE");
			break;
		case R.id.tvch_down:
			command = caboSatProtocol.get("CH-");
			break;
		case R.id.tvch_up:
			command = caboSatProtocol.get("CH+");
			break;
		case R.id.tvvol_down:
			command = caboSatProtocol.get("VOL-");
			break;
		case R.id.tvvol_up:
			command = caboSatProtocol.get("VOL+");
			break;

		case R.id.btCabSatMenu:
			command = caboSatProtocol.get("MENU");
			break;
		case R.id.btCabSatTools:
			command = caboSatProtocol.get("TOOLS");
			break;
		case R.id.btCabSatGuide:
			command = caboSatProtocol.get("GUIA");
			break;
		case R.id.btCabSatReturn:
			command = caboSatProtocol.get("RETURN");
			break;
		case R.id.btCabSatSky:
			command = caboSatProtocol.get("CINE_SKY");
			break;
		case R.id.btCabSatSair:
			command = caboSatProtocol.get("MAIS");
			break;
		case R.id.btCabSatInfo:
			command = caboSatProtocol.get("INFO");
			break;
		case R.id.btCabSatGreen:
			command = caboSatProtocol.get("GREEN");
			break;
		case R.id.btCabSatRed:
			command = caboSatProtocol.get("RED");
			break;
		case R.id.btCabSatBlue:
			command = caboSatProtocol.get("BLUE");
			break;
		case R.id.btCabSatYellow:
			command = caboSatProtocol.get("YELLOW");
			break;
		case R.id.numPadN0:
			command = caboSatProtocol.get("CH0");
			break;
		case R.id.numPadN1:
			command = caboSatProtocol.get("CH1");
			break;
		case R.id.numPadN2:
			command = caboSatProtocol.get("CH2");
			break;
		case R.id.numPadN3:
			command = caboSatProtocol.get("CH3");
			break;
		case R.id.numPadN4:
			command = caboSatProtocol.get("CH4");
			break;
		case R.id.numPadN5:
			command = caboSatProtocol.get("CH5");
			break;
		case R.id.numPadN6:
			command = caboSatProtocol.get("CH6");
			break;
		case R.id.numPadN7:
			command = caboSatProtocol.get("CH7");
			break;
		// The 8 key of the numeric pad has the id bt1.
		case R.id.bt1:
			command = caboSatProtocol.get("CH8");
			break;
		case R.id.numPadN9:
			command = caboSatProtocol.get("CH9");
			break;
		case R.id.numPadDot:
			command = caboSatProtocol.get("DASH");
			break;
		case R.id.numPadEnter:
			command = caboSatProtocol.get("ENTERNUM");
			break;
		}

		// The command is passed on as it stands, including the "Erro" default or a null from a
		// missing entry.
		sc.sendToMelbeVelSocketAmbient(command, ambientNumber);

	}

	@Override
	public void onClick(View v) {
		sendCaboSatCommand(v);
	}

	/**
	 * Registered only on the five direction-pad keys. ACTION_DOWN sends the command and swaps the
	 * image, ACTION_UP restores the image, and both are consumed by returning true. Every other
	 * action returns false.
	 */
	@Override
	public boolean onTouch(View v, android.view.MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			iv.setImageResource(R.drawable.controlpad);
			return true;
		case MotionEvent.ACTION_DOWN:
			onClick(v);
			return true;

		}
		return false;
	}

	/**
	 * The branch must match the one in onCreateView, because the ids only exist in the layout
	 * inflated for that screen. Direction keys get the touch listener and all other keys get the
	 * click listener.
	 */
	private void setEventListeners(LinearLayout rl2) {
		if (screenNumber == 0) {
			Button sat_power = (Button) rl2.findViewById(R.id.btCabSatPower);
			sat_power.setOnClickListener(this);

			ImageButton tvcontrolpadEnter = (ImageButton) rl2
					.findViewById(R.id.btn_centro);

			tvcontrolpadEnter.setOnTouchListener(this);

			Button tvcontrolpadRight = (Button) rl2
					.findViewById(R.id.btn_direita);
			tvcontrolpadRight.setOnTouchListener(this);

			Button tvcontrolpadLeft = (Button) rl2
					.findViewById(R.id.btn_esquerda);
			tvcontrolpadLeft.setOnTouchListener(this);

			Button tvcontrolpadUp = (Button) rl2.findViewById(R.id.btn_cima);
			tvcontrolpadUp.setOnTouchListener(this);

			Button tvcontrolpadDown = (Button) rl2.findViewById(R.id.btn_baixo);
			tvcontrolpadDown.setOnTouchListener(this);

			Button tvsatButton = (Button) rl2.findViewById(R.id.btCabSatBlue);
			tvsatButton.setOnClickListener(this);

			ImageButton channel_down = (ImageButton) rl2
					.findViewById(R.id.tvch_down);
			channel_down.setOnClickListener(this);

			ImageButton channel_up = (ImageButton) rl2.findViewById(R.id.tvch_up);
			channel_up.setOnClickListener(this);

			Button tvsatButton0 = (Button) rl2.findViewById(R.id.btCabSatGreen);
			tvsatButton0.setOnClickListener(this);

			Button tvsatButton1 = (Button) rl2.findViewById(R.id.btCabSatGuide);
			tvsatButton1.setOnClickListener(this);

			Button tvsatButton2 = (Button) rl2.findViewById(R.id.btCabSatTools);
			tvsatButton2.setOnClickListener(this);

			Button tvsatButton4 = (Button) rl2.findViewById(R.id.btCabSatMenu);
			tvsatButton4.setOnClickListener(this);

			Button galaxy_mute = (Button) rl2.findViewById(R.id.tv_mute);
			galaxy_mute.setOnClickListener(this);

			Button tvsatButton5 = (Button) rl2.findViewById(R.id.btCabSatRed);
			tvsatButton5.setOnClickListener(this);

			Button tvsatButton6 = (Button) rl2.findViewById(R.id.btCabSatReturn);
			tvsatButton6.setOnClickListener(this);

			Button tvsatButton7 = (Button) rl2.findViewById(R.id.btCabSatSair);
			tvsatButton7.setOnClickListener(this);

			Button tvsatButton8 = (Button) rl2.findViewById(R.id.btCabSatSky);
			tvsatButton8.setOnClickListener(this);

			Button tvsatButton9 = (Button) rl2.findViewById(R.id.btCabSatTools);
			tvsatButton9.setOnClickListener(this);

			Button tvsatButton10 = (Button) rl2.findViewById(R.id.btCabSatInfo);
			tvsatButton10.setOnClickListener(this);

			ImageButton volumeDown = (ImageButton) rl2.findViewById(R.id.tvvol_down);
			volumeDown.setOnClickListener(this);

			ImageButton volumeUp = (ImageButton) rl2.findViewById(R.id.tvvol_up);
			volumeUp.setOnClickListener(this);

			Button tvsatButton3 = (Button) rl2.findViewById(R.id.btCabSatYellow);
			tvsatButton3.setOnClickListener(this);
		} else if (screenNumber == 1) {
			// Ten digit keys, the dot key and enter, mapped in sendCaboSatCommand to CH0–CH9, DASH
			// and ENTERNUM.
			Button numPadN0 = (Button) rl2.findViewById(R.id.numPadN0);
			numPadN0.setOnClickListener(this);

			Button numPadN1 = (Button) rl2.findViewById(R.id.numPadN1);
			numPadN1.setOnClickListener(this);

			Button numPadN2 = (Button) rl2.findViewById(R.id.numPadN2);
			numPadN2.setOnClickListener(this);

			Button numPadN3 = (Button) rl2.findViewById(R.id.numPadN3);
			numPadN3.setOnClickListener(this);

			Button numPadN4 = (Button) rl2.findViewById(R.id.numPadN4);
			numPadN4.setOnClickListener(this);

			Button numPadN5 = (Button) rl2.findViewById(R.id.numPadN5);
			numPadN5.setOnClickListener(this);

			Button numPadN6 = (Button) rl2.findViewById(R.id.numPadN6);
			numPadN6.setOnClickListener(this);

			Button numPadN7 = (Button) rl2.findViewById(R.id.numPadN7);
			numPadN7.setOnClickListener(this);

			Button numPadN8 = (Button) rl2.findViewById(R.id.bt1);
			numPadN8.setOnClickListener(this);

			Button numPadN9 = (Button) rl2.findViewById(R.id.numPadN9);
			numPadN9.setOnClickListener(this);

			Button numPadEnter = (Button) rl2.findViewById(R.id.numPadEnter);
			numPadEnter.setOnClickListener(this);
			
			Button numPadDot = (Button) rl2.findViewById(R.id.numPadDot);
			numPadDot.setOnClickListener(this);
		}

	}
}
