/*
 * Runs one page of an air-conditioner remote with power, mode, swing, direction and a stepped
 * temperature control, each sending a command string for one ambient. onCreateView reads the
 * ambient, page index and name from the arguments, wires the buttons to arcondButton and calls
 * getProtocols. getProtocols copies this page's comando fields from the application's JSON data
 * into arcondProtocols and then shows the first usable temperature through firstTemp. Plus and
 * minus presses move currentTemp through the six temperature slots with nextTemp and previousTemp,
 * skipping unusable slots, and send the chosen command after a one-second delay that each new
 * press restarts. The other buttons send their command at once.
 */
package com.melbevel.msatoapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melbevel.init.R;
import com.melbevel.msatoapp.dialog.ImageNewsDialog;
import com.melbevel.utils.ScreenConf;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArcondPieceOfFragment extends Fragment {

    /**
     * Digits appended by the numbered temperature buttons. After each immediate send, arcondButton
     * compares the whole string with two fixed sequences.
     */
    String EEcounter;
    private static final String AMBIENT_NUMBER_EXTRA = "AirAmbientNumber";
    private static final String AMBIENT_NUMBER_SCREEN = "AirScreenNumber";
    private static final String AMBIENT_NAME_EXTRA = "AirAmbientName";
    int ambientNumber;
    String ambientName;
    /**
     * Zero-based page index. The JSON pages are keyed from one, so page 0 reads block "01".
     */
    int thisScreen;

    /**
     * - Variáveis necessárias para montagem, controle e saída dos protocolos.
     **/
    private boolean swingState;
    Button tempButtons[];
    ScreenConf sc;
    /**
     * Holds the delayed send for plus and minus. It is replaced by a new Timer on every press
     * because a cancelled Timer cannot schedule again.
     */
    Timer timer = new Timer();
    TextView tv;
    /**
     * Maps each field name (POWERON, SWING, TEMP1 and so on) to its command and is filled by
     * getProtocols. A field missing from the JSON has no entry, so get returns null for it.
     */
    Hashtable<String, String> arcondProtocols;
    /**
     * currentTemp is the zero-based slot, 0 to 5, whose label is shown and from which plus and
     * minus step.
     */
    int numberOfScreen, currentTemp;

    public static ArcondPieceOfFragment newInstance(int ambientNumber, int screenNumber, String ambientName) {
        ArcondPieceOfFragment fragment = new ArcondPieceOfFragment();
        Bundle args = new Bundle();
        args.putInt(AMBIENT_NUMBER_EXTRA, ambientNumber);
        args.putString(AMBIENT_NAME_EXTRA, ambientName);
        args.putInt(AMBIENT_NUMBER_SCREEN, screenNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        EEcounter = "";
        ambientName = getArguments().getString(AMBIENT_NAME_EXTRA);
        thisScreen = getArguments().getInt(AMBIENT_NUMBER_SCREEN);
        ambientNumber = getArguments().getInt(AMBIENT_NUMBER_EXTRA);

        tempButtons = new Button[6];
        sc = (ScreenConf) getActivity().getApplication();

        ConstraintLayout rootView = (ConstraintLayout) inflater.inflate(R.layout.new_air_layout, container, false);

        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Fairview_Regular.otf");

        /* - A ideia é fazer com que os fragmentos de arcondicionado gerencie vários AR em um mesmo quarto. 
		 * - thisScreen gerencia a página desta fragment. Indica qual dos conjuntos específicos de configuração ela deve pegar.
		 */

        View.OnClickListener screenListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                arcondButton(v);
            }
        };

        TextView pagetitle = (TextView) rootView.findViewById(R.id.cenario_title);
        // The page number is shown one-based, so thisScreen 1 gives "(2)".
        pagetitle.setText(ambientName + " - ArCondicionado" + " (" + ((thisScreen + 1)) + ")");

        rootView.findViewById(R.id.btnArAuto).setOnClickListener(screenListener);
        rootView.findViewById(R.id.btnArVentilador).setOnClickListener(screenListener);
        rootView.findViewById(R.id.btnArSwing).setOnClickListener(screenListener);
        rootView.findViewById(R.id.btnArDirecao).setOnClickListener(screenListener);
        rootView.findViewById(R.id.btnArPowerOn).setOnClickListener(screenListener);
        rootView.findViewById(R.id.btnArPowerOff).setOnClickListener(screenListener);
        rootView.findViewById(R.id.minus_temp).setOnClickListener(screenListener);
        rootView.findViewById(R.id.plus_temp).setOnClickListener(screenListener);

        tv = ((TextView) rootView.findViewById(R.id.txtViewTempLabel));
        tv.setTextSize(100);

        /* - Função que será responsável por receber o número de fragmentos necessários para montar todo o controle.
         */
        numberOfScreen = sc.calculateNTelasArcond(numberOfScreen);

        // The map must exist before getProtocols, which fills it, and before any click reads it.
        arcondProtocols = new Hashtable<String, String>();

        /* - Função que inicia todo o processo de leitura e interpretação dos dados vindo do servidor.
         */
        getProtocols();

        return rootView;
    }

    public void arcondButton(View view) {
        String comandoOUT = "";
        switch (view.getId()) {
            case R.id.btnArAuto:
                comandoOUT = arcondProtocols.get("AUTO");
                break;

            case R.id.btnArVentilador:
                comandoOUT = arcondProtocols.get("VENTILADOR");
                break;

            case R.id.btnArSwing:
                // Alterna entre o comando opcional (quando configurado) e o SWING.
                if ((arcondProtocols.get("SWINGopt") != null && !arcondProtocols.get("SWINGopt").contains("NOACTION")) && !this.swingState)
                    if (this.swingState) comandoOUT = arcondProtocols.get("SWING");
                    else comandoOUT = arcondProtocols.get("SWINGopt");
                else comandoOUT = arcondProtocols.get("SWING");
                // With SWINGopt set and not NOACTION, presses alternate: SWINGopt is sent while
                // swingState is false and SWING while it is true. The flag flips on every press
                // either way. Without a usable SWINGopt, every press sends SWING.
                this.swingState = !this.swingState;
                break;

            case R.id.btnArDirecao:
                comandoOUT = arcondProtocols.get("DIRECAO");
                break;

            case R.id.btnArPowerOn:
                comandoOUT = arcondProtocols.get("POWERON");
                break;

            case R.id.btnArPowerOff:
                comandoOUT = arcondProtocols.get("POWEROFF");
                break;

            // Each of the six numbered buttons sends its stored command and also appends its digit
            // to EEcounter.
            case R.id.btn_temp_1:
                //temp1
                comandoOUT = arcondProtocols.get("TEMP1");
                EEcounter += "1";
                break;

            case R.id.btn_temp_2:
                //temp2
                comandoOUT = arcondProtocols.get("TEMP2");
                EEcounter += "2";
                break;

            case R.id.btn_temp_3:
                //temp3
                comandoOUT = arcondProtocols.get("TEMP3");
                EEcounter += "3";
                break;

            case R.id.btn_temp_4:
                //temp4
                comandoOUT = arcondProtocols.get("TEMP4");
                EEcounter += "4";
                break;

            case R.id.btn_temp_5:
                //temp5
                comandoOUT = arcondProtocols.get("TEMP5");
                EEcounter += "5";
                break;

            case R.id.btn_temp_6:
                //temp6
                comandoOUT = arcondProtocols.get("TEMP6");
                EEcounter += "6";
                break;
            case R.id.plus_temp:
                // nextTemp moves currentTemp and the label right away, and only the send waits.
                // With all slots usable, three presses within a second move currentTemp from 0 to
                // 3, and only comandoTEMP4 is sent, one second after the last press.
                final String nextTempComand = nextTemp();
                SharedPreferences prefs = getActivity().getSharedPreferences("generalPrefs", Context.MODE_PRIVATE);
                Boolean allowVibrate = prefs.getBoolean("vibratePref", true);
                if (allowVibrate) {
                    Vibrator vib = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                    vib.vibrate(100);
                }
                try {
                    // Drops any send still waiting from an earlier press, so quick presses
                    // collapse into one send.
                    timer.cancel();
                } catch (IllegalStateException ignored) {
                }
                timer.purge();
                timer = new Timer();

                // The task runs on the Timer's own background thread, not the UI thread, after
                // 1000 ms.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        sc.sendToMelbeVelSocketAmbient(nextTempComand, ambientNumber);
                    }
                }, 1000);
                // Returning here skips the shared vibration and the immediate send below, which
                // this case has already replaced.
                return;

            case R.id.minus_temp:
                // Same delayed, restartable send as plus, stepping downward through previousTemp.
                final String prevTempComand = previousTemp();
                prefs = getActivity().getSharedPreferences("generalPrefs", Context.MODE_PRIVATE);
                allowVibrate = prefs.getBoolean("vibratePref", true);
                if (allowVibrate) {
                    Vibrator vib = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                    vib.vibrate(100);
                }

                try {
                    timer.cancel();
                } catch (IllegalStateException ignored) {
                }
                timer.purge();
                timer = new Timer();

                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        sc.sendToMelbeVelSocketAmbient(prevTempComand, ambientNumber);
                    }
                }, 1000);
                return;
        }

        SharedPreferences prefs = getActivity().getSharedPreferences("generalPrefs", Context.MODE_PRIVATE);
        Boolean allowVibrate = prefs.getBoolean("vibratePref", true);
        if (allowVibrate) {
            Vibrator vib = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            vib.vibrate(100);
        }

        // comandoOUT is null when the pressed field has no entry in arcondProtocols, and it is
        // passed on as it is.
        sc.sendToMelbeVelSocketAmbient(comandoOUT, ambientNumber);

        // compareTo equal to 0 means an exact match. Because EEcounter only grows, presses 3, 2, 2
        // match "322", but after any further digit neither sequence can match until onCreateView
        // resets the counter.
        if (EEcounter.compareTo("322") == 0) {
            ImageNewsDialog txtdiag = new ImageNewsDialog();
            txtdiag.setTime("NeverMore");
            txtdiag.setID(R.drawable.buguinho);
            txtdiag.setTitle("Que Bugguinho abençoe sua automação");
            txtdiag.show(getFragmentManager(), "TextDialog");
        }
        if (EEcounter.compareTo("1512") == 0) {
            Intent i = new Intent(getActivity(), SystemActivity.class);
            startActivity(i);
        }
    }

    private void updateButtonsLabel() {
        try {
            ArrayList<Integer> inicesDaCentral = sc.getCentralNumber(ambientNumber);

            JSONArray Centrais = sc.getData().getJSONArray(sc.getServerip(inicesDaCentral.get(0)));
            JSONObject CentralEscolhida = Centrais.getJSONObject(inicesDaCentral.get(1));
            JSONObject Screens = CentralEscolhida.getJSONObject("configs").getJSONObject("arcondicionado").optJSONObject("0" + (thisScreen + 1));

            for (int i = 1; i <= 6; i++) {
                tempButtons[i - 1].setText(Screens.getString("rotuloTEMP" + i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** True when temperature slot h has no command or NOACTION, so the steps pass it over. */
    private boolean semComando(int h) {
        // h is zero-based, so h 0 checks TEMP1.
        String comando = arcondProtocols.get("TEMP" + (h + 1));
        return comando == null || comando.compareTo("NOACTION") == 0;
    }

    /**
     * Shows the label of the first slot whose command is set and not NOACTION and makes it currentTemp. A
     * slot whose label cannot be read is passed over and the next one is tried.
     */
    private void firstTemp() {
        ArrayList<Integer> inicesDaCentral = sc.getCentralNumber(ambientNumber);
        String serverIP = sc.getServerip(inicesDaCentral.get(0));
        JSONObject screens = null;
        try {
            screens = sc.getData().getJSONArray(serverIP).getJSONObject(inicesDaCentral.get(1)).getJSONObject("configs").getJSONObject("arcondicionado").optJSONObject("0" + (thisScreen + 1));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If no slot qualifies, currentTemp keeps the 0 set by getProtocols and the label is left
        // unchanged. A null screens makes every getString throw, which is handled like a missing
        // label.
        for (int h = 0; h < 6; h++) {
            if (semComando(h)) continue;
            try {
                tv.setText(screens.getString("rotuloTEMP" + (h + 1)));
                currentTemp = h;
                break;
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Moves up to the next slot whose command is set and not NOACTION. Example: with currentTemp 1 and
     * TEMP3 and TEMP4 set to NOACTION, h goes 2, 3, 4, and rotuloTEMP5 is shown. With no usable
     * slot above, currentTemp is kept and its command is sent again.
     */
    private String nextTemp() {
        ArrayList<Integer> inicesDaCentral = sc.getCentralNumber(ambientNumber);
        String serverIP = sc.getServerip(inicesDaCentral.get(0));

        JSONObject screens = null;
        try {
            screens = sc.getData().getJSONArray(serverIP).getJSONObject(inicesDaCentral.get(1)).getJSONObject("configs").getJSONObject("arcondicionado").optJSONObject("0" + (thisScreen + 1));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int h = currentTemp + 1;
        while (h < 6 && semComando(h)) h++;
        // h reaching 6 means there is no usable slot above. For example, currentTemp 5 starts h at
        // 6, so slot 5 is kept.
        if (h == 6) h = currentTemp;
        else currentTemp = h;

        try {
            tv.setText(screens.getString("rotuloTEMP" + (h + 1)));
            // If screens is null or either key is missing, the exception is swallowed and NOACTION
            // is returned, even though currentTemp has already moved.
            return screens.getString("comandoTEMP" + (h + 1));
        } catch (Exception ignored) {
        }
        return "NOACTION";
    }

    /**
     * Works like nextTemp but steps downward. With currentTemp 4 and TEMP4 unset, h goes 3 then 2
     * and rotuloTEMP3 is shown. If h drops below 0, currentTemp is kept and its command is
     * returned again.
     */
    private String previousTemp() {
        ArrayList<Integer> inicesDaCentral = sc.getCentralNumber(ambientNumber);
        String serverIP = sc.getServerip(inicesDaCentral.get(0));

        JSONObject screens = null;
        try {
            screens = sc.getData().getJSONArray(serverIP).getJSONObject(inicesDaCentral.get(1)).getJSONObject("configs").getJSONObject("arcondicionado").optJSONObject("0" + (thisScreen + 1));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int h = currentTemp - 1;
        while (h >= 0 && semComando(h)) h--;
        if (h < 0) h = currentTemp;
        else currentTemp = h;

        try {
            tv.setText(screens.getString("rotuloTEMP" + (h + 1)));
            return screens.getString("comandoTEMP" + (h + 1));
        } catch (Exception ignored) {
        }
        return "NOACTION";
    }

    /** - Método para coletar dados dos protocolos.
     * - Existem 13 campos de protocolos definidos para facilitar a procura.
     * - Para cada protocolo encontrado, o comando correspondente será preenchido.
     */
    private void getProtocols() {

        ArrayList<Integer> inicesDaCentral = sc.getCentralNumber(ambientNumber);
        String serverIP = sc.getServerip(inicesDaCentral.get(0));
        // Reset before reading, so firstTemp starts from slot 0 and slot 0 is the fallback when
        // nothing is usable.
        currentTemp = 0;

        JSONObject screens = null;

        try {
            // The page key is "0" plus the one-based page, e.g. "01" for thisScreen 0.
            // optJSONObject returns null for a missing page instead of throwing.
            screens = sc.getData().getJSONArray(serverIP).getJSONObject(inicesDaCentral.get(1)).getJSONObject("configs").getJSONObject("arcondicionado").optJSONObject("0" + (thisScreen + 1));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Without this page's config block there is nothing to read; the page stays without commands.
        if (screens == null) return;

        String[] campos = {"POWERON", "POWEROFF", "AUTO", "VENTILADOR", "DIRECAO", "SWING", "SWINGopt", "TEMP1", "TEMP2", "TEMP3", "TEMP4", "TEMP5", "TEMP6"};
        for (String actual : campos) {
            try {
                // The JSON keys carry a comando prefix, e.g. comandoSWINGopt. A missing key is
                // logged and leaves no entry for that field.
                arcondProtocols.put(actual, screens.getString("comando" + (actual)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Called after the map is filled because firstTemp's slot test reads arcondProtocols.
        firstTemp();
    }
}
