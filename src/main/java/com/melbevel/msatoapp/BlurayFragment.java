/*
 * Builds a remote-control panel for the Blu-ray/DVD player of one ambient and turns button presses
 * into command strings sent through the ScreenConf application object. newInstance stores the
 * ambient number and name as fragment arguments. onCreateView reads them back, inflates the
 * layout, wires every button to this fragment and fills blurayProtocol from the JSON configuration
 * held by ScreenConf. Menu, playback, color and circular buttons reach onClick directly, while
 * direction, channel and volume buttons go through onTouch, which calls onClick on press and
 * restores the idle image on release. powerState is the only state kept between presses and
 * decides which power command goes out.
 */
package com.melbevel.msatoapp;

import android.content.Context;
import android.content.SharedPreferences;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melbevel.init.R;
import com.melbevel.utils.ScreenConf;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remote-control screen for the Blu-ray/DVD device of one ambient. Each button looks up a command
 * string in blurayProtocol by key and sends it with sc.sendToMelbeVelSocketAmbient for ambientNumber.
 */
public class BlurayFragment extends Fragment implements View.OnClickListener,View.OnTouchListener{

	/**
	 * Overlay images that show a pressed drawable while a direction, channel or volume button is
	 * held; onTouch puts the idle drawable back on ACTION_UP.
	 */
	ImageView imageCentro;
	ImageView imageChannel;
	ImageView imageVolume;
	private String ambientName;
	private int ambientNumber;
	/**
	 * Taken from getActivity().getApplication() in onCreateView, so it is null until the view has
	 * been created.
	 */
	ScreenConf sc;
	/**
	 * Argument keys written by newInstance and read back in onCreateView; both sides must use the
	 * same constants.
	 */
	private static final String  AMBIENT_NAME_EXTRA = "BlurayAmbientName";
	private static final String  AMBIENT_NUMBER_EXTRA = "BlurayAmbientNumber";
	/**
	 * Maps a button key such as "VOL+" to its command text. A key is absent when the configuration
	 * has no matching "comando" entry, and get then returns null, which is passed straight to the
	 * send call.
	 */
	private Hashtable<String,String> blurayProtocol;
	/**
	 * Starts false and is flipped on every power press, whichever command was sent; nothing from
	 * the device updates it.
	 */
	private boolean powerState;


	/**
	 * Arguments survive fragment re-creation, which is why ambient data travels in a Bundle rather
	 * than through constructor parameters.
	 */
	public static BlurayFragment newInstance(int ambientNumber,String ambientName) {

		BlurayFragment mambientFrag = new BlurayFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(AMBIENT_NUMBER_EXTRA, ambientNumber);
		bundle.putString(AMBIENT_NAME_EXTRA, ambientName);
		mambientFrag.setArguments(bundle);
		return mambientFrag;
	}

	/**
	 * Walks data[serverIp][index].configs.bluray, where centralNumber.get(0) picks the server IP
	 * and centralNumber.get(1) is the position in that server's array. Each key is read as
	 * "comando" plus the key, for example "VOL+" reads "comandoVOL+".
	 */
	private void getProtocols() {
		//Getting protocol
		ArrayList<Integer> centralNumber = sc.getCentralNumber(this.ambientNumber);
		String serverIp = sc.getServerip(centralNumber.get(0));
		JSONObject confObject = null;
		try {
			JSONArray centralArray = sc.getData().getJSONArray(serverIp);
			JSONObject centralObject = centralArray.getJSONObject(centralNumber.get(1));
			JSONObject protocolsObject = centralObject.getJSONObject("configs");
			confObject = protocolsObject.getJSONObject("bluray");
			String[] arrayProtocols = {"POWER","POWERopt","SOURCE",
					"EJECT","VOL+","VOL-","CH+","CH-",
					"SETUP","SETDOWN","SETRIGHT",
					"SETLEFT","ENTER","EXIT","RETURN",
					"SUBTITLE","INFO","DISCMENU","TOPMENU",
					"CH0","CH1","CH2","CH3","CH4","CH5",
					"CH6","CH7","CH8","CH9","GREEN","RED","BLUE",
					"YELLOW","AUDIO","PLAY","PAUSE","STOP","NEXT",
					"PREVIOUS","FOWARD","REWIND"};

			// The inner try lets a single missing key be skipped while the rest still load; if the
			// outer path fails, the map stays empty and every button sends null.
			for (String s : arrayProtocols) {
				try {
					blurayProtocol.put(s,confObject.getString("comando" + s));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Buttons that need a pressed image get a touch listener; the others get a click listener and
	 * rely on onClick alone.
	 */
	private void setEventListeners(LinearLayout mview){
		//Setting up buttons event listeners
		ImageButton btnPower = (ImageButton) mview.findViewById(R.id.btn_bluray_power);
		btnPower.setOnClickListener(this);

		ImageButton bluray_menu = (ImageButton) mview.findViewById(R.id.btn_bluray_menu);
		bluray_menu.setOnClickListener(this);

		ImageButton bluray_tools = (ImageButton) mview.findViewById(R.id.btn_bluray_tools);
		bluray_tools.setOnClickListener(this);

		ImageButton bluray_audio = (ImageButton) mview.findViewById(R.id.btn_bluray_audio);
		bluray_audio.setOnClickListener(this);
		// Setting Directions button
		ImageButton bluray_centro = (ImageButton) mview.findViewById(R.id.bluray_centro);
		// Touch rather than click so the pressed image can be shown on ACTION_DOWN and cleared on
		// ACTION_UP.
		bluray_centro.setOnTouchListener(this);

		ImageButton bluray_baixo = (ImageButton) mview.findViewById(R.id.bluray_baixo);
		bluray_baixo.setOnTouchListener(this);

		ImageButton bluray_cima = (ImageButton) mview.findViewById(R.id.bluray_cima);
		bluray_cima.setOnTouchListener(this);

		ImageButton bluray_direita = (ImageButton) mview.findViewById(R.id.bluray_direita);
		bluray_direita.setOnTouchListener(this);

		ImageButton bluray_esquerda = (ImageButton) mview.findViewById(R.id.bluray_esquerda);
		bluray_esquerda.setOnTouchListener(this);

		//Channel and volume buttons
		Button bluray_ch_down = (Button) mview.findViewById(R.id.bluray_ch_down);
		bluray_ch_down.setOnTouchListener(this);

		Button bluray_ch_up = (Button) mview.findViewById(R.id.bluray_ch_up);
		bluray_ch_up.setOnTouchListener(this);

		Button bluray_vol_down = (Button) mview.findViewById(R.id.bluray_vol_down);
		bluray_vol_down.setOnTouchListener(this);

		Button bluray_vol_up = (Button) mview.findViewById(R.id.bluray_vol_up);
		bluray_vol_up.setOnTouchListener(this);

		//Circular buttons
		ImageButton bluray_circular_back = (ImageButton) mview.findViewById(R.id.bluray_circular_back);
		bluray_circular_back.setOnClickListener(this);

		ImageButton bluray_circular_exit = (ImageButton) mview.findViewById(R.id.bluray_circular_exit);
		bluray_circular_exit.setOnClickListener(this);

		ImageButton bluray_circular_info = (ImageButton) mview.findViewById(R.id.bluray_circular_info);
		bluray_circular_info.setOnClickListener(this);

		ImageButton bluray_circular_menu = (ImageButton) mview.findViewById(R.id.bluray_circular_menu);
		bluray_circular_menu.setOnClickListener(this);


		//Color Buttons
		ImageButton bluray_green = (ImageButton) mview.findViewById(R.id.bluray_green);
		bluray_green.setOnClickListener(this);

		ImageButton bluray_bue = (ImageButton) mview.findViewById(R.id.bluray_bue);
		bluray_bue.setOnClickListener(this);

		ImageButton bluray_yellow = (ImageButton) mview.findViewById(R.id.bluray_yellow);
		bluray_yellow.setOnClickListener(this);

		ImageButton bluray_red = (ImageButton) mview.findViewById(R.id.bluray_red);
		bluray_red.setOnClickListener(this);

		//Playback buttons
		ImageButton bluray_backward = (ImageButton) mview.findViewById(R.id.bluray_backward);
		bluray_backward.setOnClickListener(this);

		ImageButton bluray_stop = (ImageButton) mview.findViewById(R.id.bluray_stop);
		bluray_stop.setOnClickListener(this);

		ImageButton bluray_forward = (ImageButton) mview.findViewById(R.id.bluray_forward);
		bluray_forward.setOnClickListener(this);

		ImageButton bluray_play = (ImageButton) mview.findViewById(R.id.bluray_play);
		bluray_play.setOnClickListener(this);
	}

	/**
	 * Order matters: sc and blurayProtocol must exist before getProtocols fills the map. Listeners
	 * may be attached first because events arrive only after the view is returned.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ambientName = this.getArguments().getString(AMBIENT_NAME_EXTRA);
		ambientNumber = this.getArguments().getInt(AMBIENT_NUMBER_EXTRA);
		LinearLayout mview = (LinearLayout) inflater.inflate(R.layout.blueray_fragment,container,false);


		TextView ambientTitle = (TextView) mview.findViewById(R.id.cenario_title);
		// For an ambient named "Kitchen" the title reads "Kitchen - BluRay/DVD".
		ambientTitle.setText(ambientName + " - BluRay/DVD");

		imageCentro = (ImageView) mview.findViewById(R.id.image_centro);
		imageChannel = (ImageView) mview.findViewById(R.id.img_channel);
		imageVolume = (ImageView) mview.findViewById(R.id.img_volume);
		// The cast requires the app's Application class to be ScreenConf.
		sc = (ScreenConf) getActivity().getApplication();
		blurayProtocol = new Hashtable<>();

		setEventListeners(mview);

		getProtocols();
		return mview;
	}

	// onClick events for buttons pressed
	@Override
	public void onClick(View view) {
		//Verify if vibrate is ON
		SharedPreferences settings = getActivity().getSharedPreferences("generalPrefs", Context.MODE_PRIVATE);
		// Defaults to true, so vibration happens when the preference was never set.
		boolean vibrate = settings.getBoolean("vibratePref",true);
		if (vibrate) {
			Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(100L);
		}
		switch (view.getId())
		{
			case R.id.btn_bluray_power:
				//Special power case for blueray
				if (blurayProtocol.get("POWERopt") != null && !blurayProtocol.get("POWERopt").contains("NOACTION")  && !powerState) {
					sc.sendToMelbeVelSocketAmbient(blurayProtocol.get("POWERopt"), ambientNumber);
				} else {
					sc.sendToMelbeVelSocketAmbient(blurayProtocol.get("POWER"), ambientNumber);
				}
				// Toggled after either branch, so the alternation continues even when POWER was
				// the command sent.
				powerState = !powerState;
				break;
			case R.id.btn_bluray_menu:
				// The top menu button sends TOPMENU, while the circular menu button sends
				// DISCMENU; the tools button sends SUBTITLE.
				sc.sendToMelbeVelSocketAmbient(blurayProtocol.get("TOPMENU"),ambientNumber);
				break;
			case R.id.btn_bluray_tools:
				sc.sendToMelbeVelSocketAmbient(blurayProtocol.get("SUBTITLE"),ambientNumber);
				break;
			case R.id.btn_bluray_audio:
				sc.sendToMelbeVelSocketAmbient(blurayProtocol.get("AUDIO"),ambientNumber);
				break;
			//PLAYBACK
			case R.id.bluray_backward:
				sc.sendToMelbeVelSocketAmbient(blurayProtocol.get("REWIND"),ambientNumber);
				break;
			case R.id.bluray_stop:
				sc.sendToMelbeVelSocketAmbient(blurayProtocol.get("STOP"),ambientNumber);
				break;
			case R.id.bluray_forward:
				// The key is spelled "FOWARD" here, in arrayProtocols and in the configuration
				// name "comandoFOWARD"; all three must match or the lookup returns null.
				sc.sendToMelbeVelSocketAmbient(blurayProtocol.get("FOWARD"),ambientNumber);
				break;
			case R.id.bluray_play:
				sc.sendToMelbeVelSocketAmbient(blurayProtocol.get("PLAY"),ambientNumber);
				break;
			//COLOR BUTTONS
			case R.id.bluray_green:
				sc.sendToMelbeVelSocketAmbient(blurayProtocol.get("GREEN"),ambientNumber);
				break;
			case R.id.bluray_bue:
				sc.sendToMelbeVelSocketAmbient(blurayProtocol.get("BLUE"),ambientNumber);
				break;
			case R.id.bluray_yellow:
				sc.sendToMelbeVelSocketAmbient(blurayProtocol.get("YELLOW"),ambientNumber);
				break;
			case R.id.bluray_red:
				sc.sendToMelbeVelSocketAmbient(blurayProtocol.get("RED"),ambientNumber);
				break;
			//CIRCULAR BUTTONS
			case R.id.bluray_circular_back:
				sc.sendToMelbeVelSocketAmbient(blurayProtocol.get("RETURN"),ambientNumber);
				break;
			case R.id.bluray_circular_exit:
				sc.sendToMelbeVelSocketAmbient(blurayProtocol.get("EXIT"),ambientNumber);
				break;
			case R.id.bluray_circular_info:
				sc.sendToMelbeVelSocketAmbient(blurayProtocol.get("INFO"),ambientNumber);
				break;
			case R.id.bluray_circular_menu:
				sc.sendToMelbeVelSocketAmbient(blurayProtocol.get("DISCMENU"),ambientNumber);
				break;
			//CHANNEL AND VOLUME
			case R.id.bluray_ch_up:
				// Channel and volume cases are reached through onTouch on ACTION_DOWN; the pressed
				// arrow image set here is replaced by the idle one on ACTION_UP.
				imageChannel.setImageResource(R.drawable.btn_cortina_up_press);
				sc.sendToMelbeVelSocketAmbient(blurayProtocol.get("CH+"),ambientNumber);
				break;
			case R.id.bluray_ch_down:
				imageChannel.setImageResource(R.drawable.btn_cortina_down_press);
				sc.sendToMelbeVelSocketAmbient(blurayProtocol.get("CH-"),ambientNumber);
				break;
			case R.id.bluray_vol_down:
				imageVolume.setImageResource(R.drawable.btn_cortina_down_press);
				sc.sendToMelbeVelSocketAmbient(blurayProtocol.get("VOL-"),ambientNumber);
				break;
			case R.id.bluray_vol_up:
				imageVolume.setImageResource(R.drawable.btn_cortina_up_press);
				sc.sendToMelbeVelSocketAmbient(blurayProtocol.get("VOL+"),ambientNumber);
				break;
			//DIRECTION BUTTONS (CENTRAL)
			case R.id.bluray_centro:
				// All five direction buttons share imageCentro, each setting its own pressed
				// drawable so the single image shows which side is held.
				imageCentro.setImageResource(R.drawable.bluray_centro_press);
				sc.sendToMelbeVelSocketAmbient(blurayProtocol.get("ENTER"),ambientNumber);
				break;
			case R.id.bluray_direita:
				imageCentro.setImageResource(R.drawable.bluray_direita_press);
				sc.sendToMelbeVelSocketAmbient(blurayProtocol.get("SETRIGHT"),ambientNumber);
				break;
			case R.id.bluray_esquerda:
				imageCentro.setImageResource(R.drawable.bluray_esquerda_press);
				sc.sendToMelbeVelSocketAmbient(blurayProtocol.get("SETLEFT"),ambientNumber);
				break;
			case R.id.bluray_baixo:
				imageCentro.setImageResource(R.drawable.bluray_baixo_press);
				sc.sendToMelbeVelSocketAmbient(blurayProtocol.get("SETDOWN"),ambientNumber);
				break;
			case R.id.bluray_cima:

				imageCentro.setImageResource(R.drawable.bluray_cima_press);
				sc.sendToMelbeVelSocketAmbient(blurayProtocol.get("SETUP"),ambientNumber);
				break;

		}

	}

	/**
	 * Returns true for ACTION_DOWN and ACTION_UP, consuming them; any other action, such as a
	 * move, returns false and is left to the view.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				Log.d("DEBUG","CLICK");
				// Calling onClick here makes the command and the vibration fire as soon as the
				// finger touches, not on release.
				onClick(v);
				break;
			}
			case MotionEvent.ACTION_UP:
				// Release restores the idle drawable for the group the button belongs to; buttons
				// outside these groups fall through with no change.
				switch (v.getId()) {
					case R.id.bluray_centro:
					case R.id.bluray_direita:
					case R.id.bluray_esquerda:
					case R.id.bluray_baixo:
					case R.id.bluray_cima:
						imageCentro.setImageResource(R.drawable.btn_controle);
						break;
					case R.id.bluray_ch_up:
					case R.id.bluray_ch_down:
						imageChannel.setImageResource(R.drawable.btn_cortina);
						break;
					case R.id.bluray_vol_up:
					case R.id.bluray_vol_down:
						imageVolume.setImageResource(R.drawable.btn_cortina);
						break;
				}
				break;
			default:
				return false;
		}
		return true;
	}
}
