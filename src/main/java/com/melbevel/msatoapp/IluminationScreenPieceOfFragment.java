/*
 * Builds one page of lighting controls for an ambient. The page is either an RGB page, whose
 * buttons and color picker send commands from the "rgb" config, or a page of up to three switch,
 * dimmer, invert or pulse controls built from the "iluminacao" config in the application's JSON
 * data. onCreateView picks the page kind, fills the command tables and the three per-slot arrays
 * (control, clockImage, id_channel, id_module), and registers the fragment with screenConf for
 * status updates. User actions go through sendIlumCommand or sendRGBCommand to
 * screenConf.sendToMelbeVelSocketAmbient and show a clock icon. onIluminationChangeListener
 * matches incoming module and channel against the slot arrays, updates the matching control and
 * hides its clock.
 */
package com.melbevel.msatoapp;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.chiralcode.colorpicker.ColorPicker;
import com.melbevel.init.R;
import com.melbevel.utils.ScreenConf;
import com.melbevel.utils.ScreenConf.IluminationChangeListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every RGB page button and as a status listener registered in
 * screenConf.iluminationListeners between onCreateView and onDestroyView.
 */
public class IluminationScreenPieceOfFragment extends Fragment implements OnClickListener, IluminationChangeListener {
	/**
	 * Argument keys written by newInstance and read back in onCreateView; the two must stay
	 * identical.
	 */
	private static final String AMBIENT_NUMBER_EXTRA = "IluAmbientNumber";
    private static final String AMBIENT_NAME_EXTRA = "IluAmbientName";
    private static final String AMBIENT_NUMBER_SCREEN = "IluScreenNumber";
    // module type ids
    private static final int DIMMER_IEM = 0;
    /**
     * Stored in id_module[0] only by the RGB page; onIluminationChangeListener uses that value to
     * choose RGB handling over the three-slot loop.
     */
    private static final int MRGB_IEM = 1;
    private static final int R_IEM = 2;
    /**
     * Mega relay modules pack four channels per module when the flat channel index is computed.
     */
    private static final int MRELE_IEM = 5;
    private static final int MICRORELE_IEM = 7;
    /**
     * Relezao modules pack sixteen channels per module when the flat channel index is computed.
     */
    private static final int RELEZAO_IEM = 13;
    /**
     * Application object cast once per view creation; it holds the JSON config, the status tables
     * and the listener list shared with other screens.
     */
    private ScreenConf screenConf;
    private String ambientName;
    /**
     * Page index from the arguments; light pages come first and the indexes after them map onto
     * RGB pages.
     */
    private int ilumTelaNumber;
    private int rgbTelaNumber;
    private int ambientNumber;
    /**
     * Per control view, the command strings it sends: index 0 is ON, dimmer template, invert or
     * pulse, and index 1 is OFF for ON/OFF switches.
     */
    private Hashtable<View,String[]> ilumProtocol;
    /**
     * Keyed by OFF, SET, FLASH, FADE, SUAVE, NORMAL, RED, GREEN and BLUE, each filled from the
     * matching "comando" key of the RGB config.
     */
    private Hashtable<String,String> rgbProtocol;
    /**
     * Time in ms of the last command sent while each seekbar is being dragged; seeded with 0 so
     * the first drag always sends.
     */
    private Hashtable<SeekBar,Long> lastSendTime;
    /**
     * Minimum gap in ms between sends during a drag. With moves at 0, 100, 200, 300 and 400 ms
     * after a send, only the one at 400 ms sends, since the gap must exceed 300.
     */
    private long dimmerSendDelay = 300;
    private boolean isIlumTela;
    /**
     * Per slot, the view that status updates refresh; the RGB page uses only slot 0, holding the
     * ColorPicker.
     */
    private View[] control;
    /**
     * Per slot, the clock icon shown after a command is sent and hidden when a matching status
     * arrives.
     */
    private View[] clockImage;
    /**
     * Flat channel index per slot, or -1 when the slot holds nothing. A status only matches a slot
     * when both this and id_module agree.
     */
    private int[] id_channel;
    /**
     * Module type per slot. Unfilled slots keep 0, which equals DIMMER_IEM, but their channel of
     * -1 keeps real statuses from matching them.
     */
    private int[] id_module;

    /**
     * Smallest screen width of at least 600 dp counts as a tablet; on API levels below 13 the
     * answer is always false. The result picks the larger dp sizes for the controls.
     */
    public boolean isTablet() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Configuration config = getResources().getConfiguration();
            return config.smallestScreenWidthDp >= 600;

        }
            return false;


    }


    /**
     * Hides every clock icon that exists; empty slots are skipped.
     */
    public void clearClock(){
        for (int i = 0; i < 3; i++) {
            if (clockImage[i] != null) {
                clockImage[i].setVisibility(View.GONE);
            }
        }
    }

    /**
     * Converts with px = dp * densityDpi / 160, so 10 dp on a 480 dpi screen gives 30 px.
     */
    public float convertDpToPixel(float dp, Activity activity) {
        Resources resources = activity.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int dens = metrics.densityDpi;
        float px = dp * (dens / 160f);
        return px;
    }
	
	/**
	 * Puts the values in the argument bundle rather than in fields, because Android recreates
	 * fragments through the no-argument constructor and restores only the arguments.
	 */
	public static IluminationScreenPieceOfFragment newInstance(int ambientNumber,int nScreen, String ambientName) {
		IluminationScreenPieceOfFragment fragment = new IluminationScreenPieceOfFragment();
		Bundle args = new Bundle();
		args.putInt(AMBIENT_NUMBER_EXTRA, ambientNumber);
        args.putString(AMBIENT_NAME_EXTRA, ambientName);
        args.putInt(AMBIENT_NUMBER_SCREEN, nScreen);
		
		fragment.setArguments(args);
		return fragment;
	}
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    		) {
    	LinearLayout innerView;
    	LinearLayout view;

        // All state is rebuilt on every view creation, so the tables and slot arrays never carry
        // over from an earlier view.
        ambientName = getArguments().getString(AMBIENT_NAME_EXTRA);
        ilumTelaNumber = getArguments().getInt(AMBIENT_NUMBER_SCREEN);
        ambientNumber = getArguments().getInt(AMBIENT_NUMBER_EXTRA);
        rgbTelaNumber = 0;
        isIlumTela = true;
        ilumProtocol =  new Hashtable<View,String[]>();
        rgbProtocol =  new Hashtable<String,String>();
         lastSendTime = new Hashtable<SeekBar,Long>();
        control = new View[3];
        clockImage = new View[3];
        // Channels start at -1 so slots that are never filled match no status.
        id_channel = new int[3];
        id_channel[0] = -1;
        id_channel[1] = -1;
        id_channel[2] = -1;
        id_module = new int[3];
    	view = (LinearLayout) inflater.inflate(R.layout.light_layout,
				container, false);
		innerView = (LinearLayout) view.findViewById(R.id.module_layout);
        screenConf = ((ScreenConf) getActivity().getApplication());
        // Page indexes past the light pages become RGB pages. If calculateNTelasIlum returns 2,
        // page 2 gives RGB index 0 (config key "01"), while page 1 gives -1 and builds a light
        // page.
        int rgb_screen_number = ilumTelaNumber - screenConf.calculateNTelasIlum(ambientNumber);

        //** Options screen RGB
		if (rgb_screen_number >= 0) {
			// The RGB layout holds the custom ColorPicker; if inflating it fails, a red error text
			// is shown in its place.
			try {
				innerView = (LinearLayout) inflater.inflate(R.layout.rgb_layout,
						container, false);
				((Button) innerView.findViewById(R.id.btAzul)).setOnClickListener(this);
				((Button) innerView.findViewById(R.id.btVerde)).setOnClickListener(this);
				((Button) innerView.findViewById(R.id.btVermelho)).setOnClickListener(this);
				((Button) innerView.findViewById(R.id.btDes)).setOnClickListener(this);
				((Button) innerView.findViewById(R.id.btFade)).setOnClickListener(this);
				((Button) innerView.findViewById(R.id.btFlash)).setOnClickListener(this);
				((Button) innerView.findViewById(R.id.btNormal)).setOnClickListener(this);
				((Button) innerView.findViewById(R.id.btSuave)).setOnClickListener(this);
				((ColorPicker) innerView.findViewById(R.id.colorPicker)).setOnClickListener(this);
			} catch (InflateException e) {
				// The fallback layout has none of the RGB buttons, so nothing on it can send a
				// command.
				innerView = new LinearLayout(getActivity().getApplicationContext());
				TextView error = new TextView(getActivity().getApplicationContext());
				error.setText("Funcionalidade não suportada neste modelo de telefone");
				error.setTextColor(Color.RED);
				innerView.addView(error);
            }


            // In demonstration mode no commands or slot data are loaded, so the page only
            // displays.
            if (!screenConf.isDemonstrationMode())
				this.fillRGBProtocol(innerView, rgb_screen_number);

			((TextView) view.findViewById(R.id.cenario_title)).setText(ambientName + "- Iluminação RGB");
			// add the sub-view to main layout view
			((LinearLayout) view.findViewById(R.id.module_layout)).addView(innerView);
			// Comes from the RGB layout; in the fallback layout the lookup finds nothing and the
			// slot stays null.
			clockImage[0] = innerView.findViewById(R.id.rgb_clock);
		} else {
			// Light controls are added straight into the module_layout container of the main
			// layout.
			this.fillIlumFragment(innerView);
			((TextView) view.findViewById(R.id.cenario_title)).setText(ambientName + " - Iluminação");
		}
		innerView.setGravity(Gravity.CENTER);
        // Creates the shared listener list if no other screen has created it yet.
        if (screenConf.iluminationListeners== null){
            Log.d("DEBUG","Gerei este erro para teste");
            screenConf.iluminationListeners = new ArrayList<>();
        }
        // Registers this fragment so status updates from screenConf reach
        // onIluminationChangeListener, until onDestroyView.
        screenConf.iluminationListeners.add(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Unregisters so status updates no longer reach controls whose views are gone.
        super.onDestroyView();
        // Opening another module or ambient may have dropped the list already
        if (screenConf.iluminationListeners != null)
            screenConf.iluminationListeners.remove(this);
    }

    /**
     * Element 0 of getCentralNumber picks the server whose ambient array is read, and element 1
     * picks the ambient in that array. The page key is "0" plus the 1-based RGB index, so index 0
     * reads "01".
     */
    private void fillRGBProtocol(LinearLayout v, int rgb_screen_number){
        try {
            ArrayList<Integer> centralDatabase = screenConf.getCentralNumber(ambientNumber);
            JSONArray ambients = screenConf.getData().getJSONArray(screenConf.getServerip(centralDatabase.get(0)));
            JSONObject cenario = ambients.getJSONObject(centralDatabase.get(1)).getJSONObject("configs").getJSONObject("rgb").getJSONObject("0"+(rgb_screen_number + 1));


            // Each name is read from "comando" plus the name. A missing key throws JSONException,
            // which is caught below, leaving the remaining names and the slot data unset.
            String[] commandStrings = new String[]{"OFF", "SET", "FLASH", "FADE", "SUAVE", "NORMAL", "RED", "GREEN", "BLUE"};
            for (int i = 0; i < commandStrings.length; i++) {
                rgbProtocol.put(commandStrings[i], cenario.getString("comando"+commandStrings[i]));
            }

            // Every run of characters other than '-', '?' and digits becomes a space before
            // splitting. A command such as "X;4;..." becomes " 4 ...", whose split yields "" and
            // then "4", so channel[1] is the first number and slot 0 gets channel 3.
            String[] channel = cenario.getString("comando"+commandStrings[0]).replaceAll("[^-?0-9]+", " ").split(" ");
            id_module[0] = MRGB_IEM;
            id_channel[0] = Integer.parseInt(channel[1]) - 1;
            control[0] = v.findViewById(R.id.colorPicker);
            // A null ip makes the listener accept the call, so the picker shows the cached status
            // as soon as it is built.
            this.onIluminationChangeListener(null, id_channel[0], id_module[0]);


        } catch (JSONException e) {e.printStackTrace();}

    }
    
	/**
	 * Each light page shows up to three config keys. ilumTelaNumber * 3 + 1 gives the first one,
	 * so page 0 reads "01" to "03" and page 1 reads "04" to "06".
	 */
	public void fillIlumFragment(ViewGroup ilu){
		int screenNumber = ilumTelaNumber * 3 + 1;
		try {
            ArrayList<Integer> centralDatabase = screenConf.getCentralNumber(ambientNumber);
            JSONArray ambients = screenConf.getData().getJSONArray(screenConf.getServerip(centralDatabase.get(0)));
            JSONObject cenario = ambients.getJSONObject(centralDatabase.get(1)).getJSONObject("configs").getJSONObject("iluminacao");

            int k;
            // The loop stops at the first missing key, leaving k at one more than the number of
            // slots built. With all three built, k ends at 4.
            for (k = 1; k <= 3; k++) {
                // A half-weight empty spacer goes above the first slot only.
                if (k==1){
                    TextView v = new TextView(getActivity());
                    v.setText("");
                    ilu.addView(v);
                    v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.5f));


                } //Teste espacamento vertical
				// A missing key ends the page early; it is not skipped over.
				JSONObject tecla = cenario.optJSONObject("0"+screenNumber);
				if (tecla == null){
					break;
				}
				String txt = tecla.optString("rotulo");
                // Captured by the listeners as a 1-based slot, so the arrays are indexed with
                // slotNumber - 1.
                final int slotNumber = k;
                // Random ids give each control an id, so the clock can be placed RIGHT_OF it in
                // the RelativeLayout.
                Random rand = new Random();
				// Modes are matched by substring in this order: ONOFF, DIM, INVERT, then
				// everything else, which falls to the pulse branch.
				if (tecla.getString("modo").contains("ONOFF")) {
                    RelativeLayout r = new RelativeLayout(getActivity());
                    Button switchButton = new Button(getActivity());
                    switchButton.setId(rand.nextInt());
                    switchButton.setBackgroundResource(R.drawable.switch_button);
                    switchButton.setText("");
                    // Switch buttons are 101x50 dp on tablets and 78x39 dp on phones, converted to
                    // pixels for the current density.
                    int pixelsL = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ((isTablet()) ? 101 : 78), getResources().getDisplayMetrics());
                    int pixelsA = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ((isTablet()) ? 50 : 39), getResources().getDisplayMetrics());
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(pixelsL, pixelsA);
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                    switchButton.setLayoutParams(params);
                    switchButton.setOnClickListener(new OnClickListener() {

                    @Override
                        public void onClick(View v) {
                            // Toggles the switch and shows this slot's clock. If the slot has no
                            // clock (as in demonstration mode), the NullPointerException is caught
                            // and the click still goes through.
                            sendIlumCommand(v, IlumType.Button);

                            try {
                                clockImage[slotNumber - 1].setVisibility(View.VISIBLE);
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }

                        }
                    });

                    r.addView(switchButton);
                    ImageView clock = new ImageView(getActivity());
                    clock.setImageResource(R.drawable.clock_delay); // a internal resource
                    // The clock is half the button height and sits three quarters of that height
                    // down. A 39 dp button at density 2 is 78 px, giving a 39 px clock with a 58
                    // px top margin.
                    RelativeLayout.LayoutParams params_ = new RelativeLayout.LayoutParams(pixelsA / 2, pixelsA / 2);
                    params_.setMargins(3, (3 * pixelsA) / 4, 0, 0);
                    params_.addRule(RelativeLayout.RIGHT_OF, switchButton.getId());
                    clock.setLayoutParams(params_);
                    clock.setVisibility(View.GONE);
                    r.addView(clock);
                    if (!screenConf.isDemonstrationMode()) {

                        String onString = tecla.getString("comandoON");
                        String offString = tecla.getString("comandoOFF");
                        String[] commandStrings = new String[]{onString, offString};
                        // The numbers in the ON command give the module number (channel[1]) and
                        // the channel within it (channel[2]), both 1-based.
                        String[] channel = commandStrings[0].replaceAll("[^-?0-9]+", " ").split(" ");
                        int snum = Integer.parseInt(channel[1]);
                        int cnum = Integer.parseInt(channel[2]);
                        // Two channels per module by default, so module 3, channel 2 gives index
                        // 5. Mega uses 4 per module (index 9) and relezao uses 16 (index 33).
                        int ch = 2 * (snum - 1) + (cnum - 1);
                        // The first "tipo" substring that matches wins; an unknown type is treated
                        // as a dimmer channel.
                        if (tecla.getString("tipo").contains("relay")) {
                            id_module[slotNumber - 1] = R_IEM;
                        } else if (tecla.getString("tipo").contains("mega")) {
                            id_module[slotNumber - 1] = MRELE_IEM;
                            ch = 4 * (snum - 1) + (cnum - 1);
                        } else if (tecla.getString("tipo").contains("micro_r")) {
                            id_module[slotNumber - 1] = MICRORELE_IEM;
                        } else if (tecla.getString("tipo").contains("relezao")) {
                            id_module[slotNumber - 1] = RELEZAO_IEM;
                            ch = 16 * (snum - 1) + (cnum - 1);
                        } else {
                            id_module[slotNumber - 1] = DIMMER_IEM;
                        }
                        ilumProtocol.put(switchButton, commandStrings);
                        id_channel[slotNumber - 1] = ch;
                        control[slotNumber - 1] = switchButton;
                        clockImage[slotNumber-1] = clock;
                        // Syncs the switch with the cached status right away instead of waiting
                        // for the next update.
                        this.onIluminationChangeListener(null, id_channel[slotNumber - 1], id_module[slotNumber - 1]);
                    }
                    ilu.addView(r);

                }else if (tecla.getString("modo").contains("DIM")) {
                    RelativeLayout l = new RelativeLayout(getActivity());

                    final SeekBar seekBar = new SeekBar(getActivity());
                    seekBar.setId(rand.nextInt());
                    // The dimmer bar is 350x32 dp on tablets and 250x34 dp on phones; its clock
                    // uses half the switch height.
                    int pixelsL = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (isTablet()) ? 350 : 250, getResources().getDisplayMetrics());
                    int pixelsA = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (isTablet()) ? 32 : 34, getResources().getDisplayMetrics());
                    int pixels1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (isTablet()) ? 50 : 39, getResources().getDisplayMetrics()) / 2;
                    seekBar.setMinimumHeight(pixelsA);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(pixelsL, pixelsA);
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                    seekBar.setLayoutParams(params);
                    ImageView clock = new ImageView(getActivity());
                    clock.setImageResource(R.drawable.clock_delay); // a internal resource
                    RelativeLayout.LayoutParams params_ = new RelativeLayout.LayoutParams(pixels1, pixels1);
                    params_.setMargins(3, (3 * pixelsA) / 4, 0, 0);
                    params_.addRule(RelativeLayout.RIGHT_OF, seekBar.getId());
                    clock.setLayoutParams(params_);
                    clock.setVisibility(View.GONE);
                    l.addView(clock);
                    Drawable bgDrawable = getResources().getDrawable(R.drawable.melbevel_seekbar, getContext().getTheme());
                    seekBar.setProgressDrawable(bgDrawable);
                    // mutate keeps thumb changes from spreading to other views that share the same
                    // drawable.
                    Drawable thumb = getResources().getDrawable(R.drawable.melbevel_thumb, getContext().getTheme()).mutate();
                    Log.d("DEBUG", "Min: "+ seekBar.getMin()+"-"+seekBar.getProgress());
                    seekBar.setThumb(thumb);
                    lastSendTime.put(seekBar,0L);

                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Sends once more on release, so the final position goes out even when
                            // the last drag moves were throttled.
                            sendIlumCommand(seekBar, IlumType.seekbar);
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress,
                                                      boolean fromUser) {
                            // Ignores progress set by status updates in
                            // onIluminationChangeListener, so incoming statuses are not echoed
                            // back as commands.
                            if (!fromUser) return;
                            long timeNow = (new Date()).getTime();
                            Log.d("DEBUG", "Draged");
                            // Sends at most once per dimmerSendDelay while dragging and records
                            // the send time for the next check.
                            if ((timeNow - lastSendTime.get(seekBar)) > dimmerSendDelay) {
                                lastSendTime.put(seekBar, timeNow);
                                sendIlumCommand(seekBar, IlumType.seekbar);
                                clock.setVisibility(View.VISIBLE);
                            }


                        }

                    });

                    l.addView(seekBar);

                    ilu.addView(l);
                    if (!screenConf.isDemonstrationMode()) {
                        // The single command holds a "*VALOR*" placeholder that sendIlumCommand
                        // replaces with the bar's progress.
                        String onString = tecla.getString("comando");
                        String[] commandStrings = new String[]{onString};
                        ilumProtocol.put(seekBar,commandStrings);
                        String[] ch = commandStrings[0].replaceAll("[^-?0-9]+", " ").split(" ");
                        int snum = Integer.parseInt(ch[1]);
                        int cnum = Integer.parseInt(ch[2]);
                        // Dimmers always use two channels per module, whatever their "tipo" is.
                        int cha = 2*(snum-1)+(cnum-1);
                        id_channel[slotNumber-1] = cha;
                        control[slotNumber-1] = seekBar;
                        clockImage[slotNumber-1] = clock;
                        id_module[slotNumber-1] = DIMMER_IEM;
                        this.onIluminationChangeListener(null, id_channel[slotNumber-1], id_module[slotNumber-1]);
                    }

                }else if (tecla.getString("modo").contains("INVERT")) {
                    Button switchButton = new Button(getActivity());
                    switchButton.setBackgroundResource(R.drawable.switch_button);
                    switchButton.setText("");
                    int pixelsL = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ((isTablet()) ? 101 : 78), getResources().getDisplayMetrics());
                    int pixelsA = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ((isTablet()) ? 50 : 39), getResources().getDisplayMetrics());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pixelsL, pixelsA);
                    switchButton.setLayoutParams(params);
                    switchButton.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // IlumType.button falls to the default branch of sendIlumCommand and
                            // sends index 0 with no toggling.
                            sendIlumCommand(v, IlumType.button);

                        }
                    });

                    if (!screenConf.isDemonstrationMode()) {

                        String[] commandStrings = new String[2];
                        commandStrings[0] = tecla.getString( "comandoINVERT");
                        String[] channel = commandStrings[0].replaceAll("[^-?0-9]+", " ").split(" ");
                        int snum = Integer.parseInt(channel[1]);
                        int cnum = Integer.parseInt(channel[2]);
                        int ch = 2 * (snum - 1) + (cnum - 1);
                        if (tecla.getString("tipo").contains("relay")) {
                            id_module[slotNumber - 1] = R_IEM;
                        } else if (tecla.getString("tipo").contains("mega")) {
                            id_module[slotNumber - 1] = MRELE_IEM;
                            ch = 4 * (snum - 1) + (cnum - 1);
                        } else if (tecla.getString("tipo").contains("micro_r")) {
                            id_module[slotNumber - 1] = MICRORELE_IEM;
                        } else if (tecla.getString("tipo").contains("relezao")) {
                            id_module[slotNumber - 1] = RELEZAO_IEM;
                            ch = 16 * (snum - 1) + (cnum - 1);
                        }else {
                            id_module[slotNumber - 1] = DIMMER_IEM;
                        }
                        ilumProtocol.put(switchButton, commandStrings);
                        id_channel[slotNumber - 1] = ch;
                        control[slotNumber - 1] = switchButton;
                        this.onIluminationChangeListener(null, id_channel[slotNumber - 1], id_module[slotNumber - 1]);
                    }
                    ilu.addView(switchButton);
				} else {
					// Any other mode gets a button that fills its height by weight and shows the
					// label text.
					Button btI = new Button(getActivity());
					btI.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,0,1f));
					btI.setText(txt);
                    btI.setOnClickListener(new OnClickListener(){
                        @Override
                        public void onClick(View v){
                            sendIlumCommand(v, IlumType.pulse);
                            final Button clickedButton = (Button) v;
                            // Highlights the pulse button for 500 ms. Timer runs on its own
                            // thread, so clearing the highlight is posted back to the UI thread
                            // through the button, which needs no activity (the screen may be left
                            // by then).
                            clickedButton.setSelected(true);
                            // Highlights the pulse button for 500 ms. Timer runs on its own
                            // thread, so clearing the highlight is posted back to the UI thread
                            // through the button, which needs no activity (the screen may be
                            // left by then).
                            new Timer().schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    clickedButton.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            clickedButton.setSelected(false);
                                        }
                                    });
                                }
                            }, 500);
                        }
                    });
                    ilu.addView(btI);
                    // Only the PULSE mode fills index 0 of this array.
                    String[] commandStrings = new String[2];
					if (tecla.getString("modo").contains("PULSE")){
						String onString = tecla.getString("comandoPULSE");
						commandStrings[0] = onString;
						btI.setBackgroundResource(R.drawable.switch_button);
						btI.setText("");
                        int pixelsL = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ((isTablet()) ? 101 : 78), getResources().getDisplayMetrics());
                        int pixelsA = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ((isTablet()) ? 50 : 39), getResources().getDisplayMetrics());
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pixelsL,pixelsA);
						btI.setLayoutParams(params);
						// Module -1 matches no status type, so status updates never change a pulse
						// button.
						id_module[slotNumber-1] = -1;
					}					
					if (!screenConf.isDemonstrationMode()) {			
						ilumProtocol.put(btI, commandStrings);						

					}
				}
				// Each slot gets a thin spacer (weight 0.1) and a label (weight 1) below its
				// control.
				TextView v = new TextView( getActivity());
				v.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                        0, 0.1f));
				ilu.addView(v);
				TextView labelView = new TextView(getActivity());
				labelView.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                        0, 1.f));
				labelView.setText(txt);
				if (isTablet()) {
					labelView.setTextSize(16);
				}

				// THE VIEW MUST HAVE LAYOUTPARAMS
				ilu.addView(labelView);
				// Moves to the next config key for the next slot.
				screenNumber++;
			}
            // k is 2 after one slot and 3 after two slots. Tall spacers (weight 2.1) are inserted
            // at fixed child indexes around the controls so fewer slots still fill the page. A
            // full page (k of 4) or an empty one gets no extra spacers.
            switch (k){
                case 2:{
                    TextView h1 = new TextView(getActivity());
                    h1.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                            0, 2.1f));
                    ilu.addView(h1,1);
                    TextView h2 = new TextView(getActivity());
                    h2.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                            0, 2.1f));
                    ilu.addView(h2,5);
                    break;
                }
                case 3:{
                    TextView h1 = new TextView(getActivity());
                    h1.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                            0, 2.1f));
                    ilu.addView(h1,1);
                    TextView h2 = new TextView(getActivity());
                    h2.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                            0, 2.1f));
                    ilu.addView(h2,5);
                    TextView h3 = new TextView(getActivity());
                    h3.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                            0, 2.1f));
                    ilu.addView(h3,9);
                }
            }

		} catch (JSONException e) {
			// A missing or mistyped key stops the page at the controls already added.
			e.printStackTrace();
		}
	}
    
    /**
     * Button toggles between the OFF and ON strings by selected state, seekbar fills in the
     * progress, and button and pulse send index 0 as stored.
     */
    private enum IlumType{
		Button,
		seekbar,
		button,
        pulse
	}
	
	/**
	 * Does nothing in demonstration mode. Otherwise it chooses the command from ilumProtocol by
	 * control type, vibrates if the preference allows, and sends the command for this ambient.
	 */
	private void sendIlumCommand(View v, IlumType type){
		if (!screenConf.isDemonstrationMode()){
			final String command;
			if (type == IlumType.Button){
				// A selected button is treated as on, so a press sends OFF (index 1) and deselects
				// it; otherwise it sends ON and selects it. The next matching status sets the real
				// state.
				if (((Button)v).isSelected()){
					command = ilumProtocol.get(v)[1];
					((Button)v).setSelected(false);		
				} else {
					command = ilumProtocol.get(v)[0];
					((Button)v).setSelected(true);
				}						
			}else if(type == IlumType.seekbar){
				// The placeholder becomes the current progress, so a value of 42 puts "42" into
				// the command.
				command = ilumProtocol.get(v)[0].replace("*VALOR*", ""+((SeekBar)v).getProgress());
			}else {
				command = ilumProtocol.get(v)[0];
			}
			// Vibration is on unless the "vibratePref" setting in "generalPrefs" is false.
			if (getActivity().getSharedPreferences("generalPrefs", Context.MODE_PRIVATE).getBoolean("vibratePref", true)) {
				Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(100);
			}
            // Clicks and seekbar callbacks already run on the UI thread, so runOnUiThread runs the
            // send at once.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    screenConf.sendToMelbeVelSocketAmbient(command, ambientNumber);
                }
            });
		}
	}

	/**
	 * Picks the RGB command by the clicked view's id. An id not listed in the switch leaves the
	 * command as "Erro".
	 */
	public void sendRGBCommand(View v){
		if (!screenConf.isDemonstrationMode()){
			String command = "Erro"; 
			switch (v.getId()){
			case R.id.btDes:
				command=rgbProtocol.get("OFF");
				break;
			case R.id.colorPicker: {
                int color = ((ColorPicker)v).getColor();
				// The "*R-G-B*" placeholder becomes the channel values joined by dashes; color
				// 0xFF8000 gives "255-128-0".
				command=rgbProtocol.get("SET").replace("*R-G-B*",   Color.red(color)+"-"    +Color.green(color)+"-"+Color.blue(color));
                break;
				}
			case R.id.btNormal:
				command=rgbProtocol.get("NORMAL");
				break;
				
			case R.id.btFlash:
				command=rgbProtocol.get("FLASH");
				break;
				
			case R.id.btVermelho:
				command=rgbProtocol.get("RED");
				break;
				
			case R.id.btAzul:
				command=rgbProtocol.get("BLUE");
				break;
				
			case R.id.btFade:
				command=rgbProtocol.get("FADE");
				break;
				
			case R.id.btSuave:
				command=rgbProtocol.get("SUAVE");
				break;
				
			case R.id.btVerde:
				command=rgbProtocol.get("GREEN");
				break;
				
			}
			if (getActivity().getSharedPreferences("generalPrefs", Context.MODE_PRIVATE).getBoolean("vibratePref", true)) {
				Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(100);
			}
			screenConf.sendToMelbeVelSocketAmbient(command, ambientNumber);		
		}
	}
	/**
	 * Handles every RGB page control, then shows the RGB clock until the next RGB status arrives.
	 */
	@Override
	public void onClick(View v) {
		sendRGBCommand(v);
        if (clockImage[0] != null) {
            clockImage[0].setVisibility(View.VISIBLE);
        }

    }
	/**
	 * Called with null ip while controls are built, and otherwise with the ip of the server that
	 * reported. Only reports from this ambient's server are applied.
	 */
	@Override
	public void onIluminationChangeListener(String ip, int id_channel_response, int id_module_response) {


        // A NullPointerException from missing status entries or unbuilt controls is swallowed, so
        // an early or unknown status changes nothing.
        try{
            int centralNumber;
            centralNumber = screenConf.getCentralNumber(ambientNumber).get(0);
            if (ip == null || ip.equals(screenConf.getServerip(centralNumber))) {

                // Slot 0 holding the RGB module type marks an RGB page; every other page goes
                // through the three-slot loop.
                if (id_module[0] == MRGB_IEM){
                    if (id_module_response == MRGB_IEM) {
                        // The picker is set only for its own channel, from the red, green and blue
                        // entries of rgbStatus.
                        if (id_channel_response == id_channel[0]) {
                            ((ColorPicker)control[0]).setColor(Color.rgb(screenConf.rgbStatus[centralNumber][id_channel_response][0], screenConf.rgbStatus[centralNumber][id_channel_response][1], screenConf.rgbStatus[centralNumber][id_channel_response][2]));
                        }
                        // Any RGB status from this server hides the clock, even one for another
                        // channel.
                        if (clockImage[0] != null) {
                            clockImage[0].setVisibility(View.GONE);
                        }
                    }
                }else{
                    // A status updates every slot whose module type and channel both match.
                    for (int i = 0; i < 3; i++) {
                        if (id_module[i] == id_module_response && id_channel[i] == id_channel_response) {
                            if (control[i] instanceof Button) {
                                // A dimmer channel shown as a switch counts as on above level 50.
                                if (id_module[i]==DIMMER_IEM) {
                                    ((Button) control[i]).setSelected(screenConf.dimmerStatusMap.get(centralNumber).get(id_channel[i]) > 50);
                                } else { // relay and mega here, micro relay and relezao below
                                    Map<Integer, Map<Integer, Integer>> moduleStatus;
                                    switch (id_module[i]){
                                        case R_IEM:
                                            moduleStatus = screenConf.relayStatusMap;
                                            break;
                                        case MRELE_IEM:
                                            moduleStatus = screenConf.megaStatusMap;
                                            break;
                                        default:
                                            moduleStatus = null;
                                    }
                                    // Relay and mega statuses of 1 mean on; other module types get
                                    // null here and are handled below.
                                    if (moduleStatus != null) ((Button) control[i]).setSelected(moduleStatus.get(centralNumber).get(id_channel[i])==1);
                                }
                                // Micro relay and relezao statuses come from arrays indexed by
                                // central and channel, where 1 means on.
                                if (id_module[i] == MICRORELE_IEM){
                                    if (screenConf.microRStatus[centralNumber][id_channel[i]]==1){
                                        ((Button) control[i]).setSelected(true);
                                    }else{
                                        ((Button) control[i]).setSelected(false);
                                    }
                                }
                                if (id_module[i] == RELEZAO_IEM){
                                    if (screenConf.relezaoStatus[centralNumber][id_channel[i]]==1){
                                        ((Button) control[i]).setSelected(true);
                                    }else{
                                        ((Button) control[i]).setSelected(false);
                                    }
                                }
                                if (clockImage[i] != null) {
                                    clockImage[i].setVisibility(View.GONE);
                                }
                            }
                            if (control[i] instanceof SeekBar) {
                                // A bar the user is holding is left alone, so a status does not
                                // move it under the finger.
                                if (!((SeekBar) control[i]).isPressed()) {

                                    // A cached level of 0 is shown as progress 1; any other level
                                    // is shown as it is.
                                    if (screenConf.dimmerStatusMap.get(centralNumber).get(id_channel[i]) != 0) {
                                        ((SeekBar) control[i]).setProgress(screenConf.dimmerStatusMap.get(centralNumber).get(id_channel[i]));
                                    } else {
                                        ((SeekBar) control[i]).setProgress(1);
                                    }
                                    if (clockImage[i] != null) {
                                        clockImage[i].setVisibility(View.GONE);
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }catch (CursorIndexOutOfBoundsException e){
            // Printed and otherwise ignored; the update is simply skipped.
            e.printStackTrace();
        }catch (NullPointerException e){



        }


	}

}
