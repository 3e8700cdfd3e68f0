/*
 * Shows a coffee machine's drink menu for one ambient. Six category buttons choose which drinks
 * fill six fixed button and label slots. Tapping a drink sends the ambient's configured command,
 * carrying that drink's count. onCreateView reads the fragment arguments, asks the ambient's
 * central for a status and loads the cafe config. onViewCreated wires the category buttons and
 * opens the first category. Status replies arrive through onStatusReceived and update cafeStatus,
 * which prepareCoffe checks before sending anything.
 */
package com.melbevel.msatoapp;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melbevel.init.R;
import com.melbevel.msatoapp.helper.FragmentReplacer;
import com.melbevel.utils.ScreenConf;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself with HomeActivity as the module status listener, so the replies to its status
 * request reach onStatusReceived.
 */
public class CafeFragment extends Fragment implements HomeActivity.ModuleStatusListener{
    private static final String AMBIENT_NAME_EXTRA = "CaboSatAmbientName";
    private static final String AMBIENT_NUMBER_EXTRA = "CaboSatAmbientNumber";
    /**
     * Argument key for the category to open first. The four-argument newInstance leaves it out,
     * and onCreateView then reads it as -1.
     */
    private static final String MENU_INIT_POS = "MenuInitPOs";
	private static final String AMBIENT_NUMBER_SCREEN = "CaboSatScreenNumber";
    /**
     * Holds the last machine status that was parsed. Its fields start empty rather than "OFF", so
     * until a reply arrives neither check in prepareCoffe blocks a request.
     */
    private CafeStatus cafeStatus = new CafeStatus();
    /**
     * Button that is highlighted now. A non-null tag on it marks the manual button, and the next
     * category tap then rebuilds the fragment.
     */
    private View lastSelectedButton;
    private String ambientName;
    // Empty until onCreateView reads the cafe entry, so a missing entry fails as a JSONException.
    private JSONObject cafeData = new JSONObject();
	private int screenNumber;
    private int ambientNumber;
    private int menuInitialPosition;

    /**
     * Stores no menu position, so onViewCreated opens the espresso category by default.
     */
    public static CafeFragment newInstance(int ambientNumber, int screenNumber, String ambientName){
        CafeFragment f = new CafeFragment();
            Bundle args = new Bundle();
            args.putInt(AMBIENT_NUMBER_EXTRA, ambientNumber );
            args.putString(AMBIENT_NAME_EXTRA, ambientName);
        args.putInt(AMBIENT_NUMBER_SCREEN, screenNumber);
        f.setArguments(args);
        return f;
    }

    /**
     * menuOpened picks the category that opens first: 0 espresso, 1 choco, 2 cappuccino, 3 nestea,
     * 4 lungo, 5 chai. Any other value falls back to espresso.
     */
    public static CafeFragment newInstance(int ambientNumber, int screenNumber, String ambientName, int menuOpened){
        CafeFragment f = new CafeFragment();
        Bundle args = new Bundle();
        args.putInt(AMBIENT_NUMBER_EXTRA, ambientNumber );
        args.putString(AMBIENT_NAME_EXTRA, ambientName);
        args.putInt(AMBIENT_NUMBER_SCREEN, screenNumber);
        args.putInt(MENU_INIT_POS, menuOpened);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        ambientName = getArguments().getString(AMBIENT_NAME_EXTRA);
		screenNumber = getArguments().getInt(AMBIENT_NUMBER_SCREEN);
        ambientNumber = getArguments().getInt(AMBIENT_NUMBER_EXTRA);
        // -1 when the key is absent, which leads to the default branch of the switch in
        // onViewCreated.
        menuInitialPosition = getArguments().getInt(MENU_INIT_POS, -1);
        ScreenConf sc = (ScreenConf)getActivity().getApplication();
        // Index 0 identifies the central, used for its server IP and for the status request. Index
        // 1 selects this ambient's entry inside that server's data array.
        ArrayList<Integer> centralNumber = sc.getCentralNumber(ambientNumber);
        // This IP serves only as the key into the app's shared data below.
        String serverip = sc.getServerip(centralNumber.get(0));

        ((HomeActivity)getActivity()).setModuleStatusListener(this);
        // The reply reaches onStatusReceived through the listener registered just above.
        sc.sendToMelbeVelSocketCentral("[STATUS:GET]", centralNumber.get(0), false);

        try {
           // Path taken: data[serverip][centralNumber[1]].configs.cafe[0]. If any step is missing,
           // cafeData stays empty and prepareCoffe later cannot read its command.
           cafeData = sc.getData().getJSONArray(serverip).getJSONObject(centralNumber.get(1)).getJSONObject("configs").getJSONArray("cafe").getJSONObject(0);
        } catch (JSONException e){
            e.printStackTrace();
        }
        ((HomeActivity)getActivity()).setModuleStatusListener(this);
        return inflater.inflate(R.layout.fragment_cafe, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        // Every category button follows this pattern. If the previous button was the manual one,
        // the module layout is replaced by a new CafeFragment opened at this category. In every
        // case the old button is greyed, this one is highlighted and the six slots are refilled.
        final ImageButton bExpresso = (ImageButton)view.findViewById(R.id.fragment_cafe_menu_expresso);
        bExpresso.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(lastSelectedButton != null) {
                    if(lastSelectedButton.getTag() != null){
                        FragmentReplacer.replace(getActivity().getSupportFragmentManager(), CafeFragment.newInstance(ambientNumber, 0, ambientName, 0), R.id.module_fragment_layout);
                    }
                    lastSelectedButton.setBackgroundColor(getResources().getColor(R.color.cool_light_gray));
                }
                v.setBackgroundColor(getResources().getColor(R.color.darker_title_gray));
                lastSelectedButton = v;
                loadExpressoScreen();
            }
        });

        final ImageButton bChoco = (ImageButton)view.findViewById(R.id.fragment_cafe_menu_choco);
        bChoco.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(lastSelectedButton != null) {
                    if(lastSelectedButton.getTag() != null){
                        FragmentReplacer.replace(getActivity().getSupportFragmentManager(), CafeFragment.newInstance(ambientNumber, 0, ambientName, 1), R.id.module_fragment_layout);
                    }
                    lastSelectedButton.setBackgroundColor(getResources().getColor(R.color.cool_light_gray));
                }
                v.setBackgroundColor(getResources().getColor(R.color.darker_title_gray));
                lastSelectedButton = v;
                loadChocoScreen();
            }
        });

        final ImageButton bCappuccino = (ImageButton)view.findViewById(R.id.fragment_cafe_menu_cappuccino);
        bCappuccino.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(lastSelectedButton != null) {
                    if(lastSelectedButton.getTag() != null){
                        FragmentReplacer.replace(getActivity().getSupportFragmentManager(), CafeFragment.newInstance(ambientNumber, 0, ambientName, 2), R.id.module_fragment_layout);
                    }
                    lastSelectedButton.setBackgroundColor(getResources().getColor(R.color.cool_light_gray));
                }
                v.setBackgroundColor(getResources().getColor(R.color.darker_title_gray));
                lastSelectedButton = v;
                loadCappuccinoScreen();
            }
        });

        final ImageButton bNestea = (ImageButton)view.findViewById(R.id.fragment_cafe_menu_nestea);
        bNestea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(lastSelectedButton != null) {
                    if(lastSelectedButton.getTag() != null){
                        FragmentReplacer.replace(getActivity().getSupportFragmentManager(), CafeFragment.newInstance(ambientNumber, 0, ambientName, 3), R.id.module_fragment_layout);
                    }
                    lastSelectedButton.setBackgroundColor(getResources().getColor(R.color.cool_light_gray));
                }
                v.setBackgroundColor(getResources().getColor(R.color.darker_title_gray));
                lastSelectedButton = v;
                loadNesteaScreen();
            }
        });

        final ImageButton bLungo = (ImageButton)view.findViewById(R.id.fragment_cafe_menu_lungo);
        bLungo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(lastSelectedButton != null) {
                    if(lastSelectedButton.getTag() != null){
                        FragmentReplacer.replace(getActivity().getSupportFragmentManager(), CafeFragment.newInstance(ambientNumber, 0, ambientName, 4), R.id.module_fragment_layout);
                    }
                    lastSelectedButton.setBackgroundColor(getResources().getColor(R.color.cool_light_gray));
                }
                v.setBackgroundColor(getResources().getColor(R.color.darker_title_gray));
                lastSelectedButton = v;
                loadLongoScreen();
            }
        });

        final ImageButton bManual = (ImageButton)view.findViewById(R.id.fragment_cafe_menu_manual);
        // The category listeners test this tag to detect that the manual screen was shown last.
        bManual.setTag(1);
        bManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(lastSelectedButton != null) {
                    lastSelectedButton.setBackgroundColor(getResources().getColor(R.color.cool_light_gray));
                }
                v.setBackgroundColor(getResources().getColor(R.color.darker_title_gray));
                lastSelectedButton = v;
                // Replaces only the content of fragment_cafe_layout, whereas the category
                // listeners replace the whole module layout.
                FragmentReplacer.replace(getActivity().getSupportFragmentManager(), CoffePieceOfFragment.newInstance(ambientNumber, 0, ambientName), R.id.fragment_cafe_layout);
            }
        });

        final ImageButton bChai = (ImageButton)view.findViewById(R.id.fragment_cafe_menu_cha);
        bChai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(lastSelectedButton != null) {
                    if(lastSelectedButton.getTag() != null){
                        FragmentReplacer.replace(getActivity().getSupportFragmentManager(), CafeFragment.newInstance(ambientNumber, 0, ambientName, 5), R.id.module_fragment_layout);
                    }
                    lastSelectedButton.setBackgroundColor(getResources().getColor(R.color.cool_light_gray));
                }
                v.setBackgroundColor(getResources().getColor(R.color.darker_title_gray));
                lastSelectedButton = v;
                loadChaScreen();
            }
        });

        // Selects and fills the first category directly instead of through a click, so no fragment
        // replacement can happen here. Cases 0 to 5 match the menuOpened values that the category
        // listeners pass.
        switch (menuInitialPosition){
            case 0:
                lastSelectedButton = bExpresso;
                bExpresso.setBackgroundColor(getResources().getColor(R.color.darker_title_gray));
                loadExpressoScreen();
                break;
            case 1:
                lastSelectedButton = bChoco;
                bChoco.setBackgroundColor(getResources().getColor(R.color.darker_title_gray));
                loadChocoScreen();
                break;
            case 2:
                lastSelectedButton = bCappuccino;
                bCappuccino.setBackgroundColor(getResources().getColor(R.color.darker_title_gray));
                loadCappuccinoScreen();
                break;
            case 3:
                lastSelectedButton = bNestea;
                bNestea.setBackgroundColor(getResources().getColor(R.color.darker_title_gray));
                loadNesteaScreen();
                break;
            case 4:
                lastSelectedButton = bLungo;
                bLungo.setBackgroundColor(getResources().getColor(R.color.darker_title_gray));
                loadLongoScreen();
                break;
            case 5:
                lastSelectedButton = bChai;
                bChai.setBackgroundColor(getResources().getColor(R.color.darker_title_gray));
                loadChaScreen();
                break;
            default:
                lastSelectedButton = bExpresso;
                bExpresso.setBackgroundColor(getResources().getColor(R.color.darker_title_gray));
                loadExpressoScreen();
                break;
        }
    }

    /**
     * Each load method fills all six slots. Drinks go through setupCafeButton and the remaining
     * slots through clearCafeButton, so nothing from the previous category remains. The number
     * passed is what prepareCoffe puts into the command; for example, Cappuccino sends 1.
     */
    public void loadCappuccinoScreen(){
        setupCafeButton("Café au Lait", 6, R.drawable.cappuccino_cafe_au_lait, R.id.fragment_cafe_bt1, R.id.fragment_cafe_label1);
        setupCafeButton("Cappuccino", 1, R.drawable.cappuccino, R.id.fragment_cafe_bt2, R.id.fragment_cafe_label2);
        setupCafeButton("Caramel Latte Macchiato", 2, R.drawable.cappuccino_caramel_latte_macchiato, R.id.fragment_cafe_bt3, R.id.fragment_cafe_label3);
        setupCafeButton("Cortado", 3, R.drawable.cappuccino_cortado, R.id.fragment_cafe_bt4, R.id.fragment_cafe_label4);
        setupCafeButton("Latte Macchiato", 2, R.drawable.cappuccino_latte_macchiato, R.id.fragment_cafe_bt5, R.id.fragment_cafe_label5);
        setupCafeButton("Vanilla Latte Macchiato", 2, R.drawable.cappuccino_vanilla_latte_macchiato, R.id.fragment_cafe_bt6, R.id.fragment_cafe_label6);
    }
    /**
     * Four drinks; slots 5 and 6 are blanked.
     */
    public void loadChocoScreen(){
        setupCafeButton("Choco Caramel", 3, R.drawable.choco_caramel, R.id.fragment_cafe_bt1, R.id.fragment_cafe_label1);
        setupCafeButton("Chococino", 3, R.drawable.choco_mocha, R.id.fragment_cafe_bt2, R.id.fragment_cafe_label2);
        setupCafeButton("Mocha", 2, R.drawable.espresso_intenso, R.id.fragment_cafe_bt3, R.id.fragment_cafe_label3);
        setupCafeButton("Nescau", 4, R.drawable.choco_nescau, R.id.fragment_cafe_bt4, R.id.fragment_cafe_label4);
        clearCafeButton(R.id.fragment_cafe_bt5, R.id.fragment_cafe_label5);
        clearCafeButton(R.id.fragment_cafe_bt6, R.id.fragment_cafe_label6);
    }

    /**
     * Five drinks with slot 6 blanked; this is also the screen shown by default.
     */
    public void loadExpressoScreen(){
        setupCafeButton("Espresso", 2, R.drawable.espresso, R.id.fragment_cafe_bt1, R.id.fragment_cafe_label1);
        setupCafeButton("Espresso Decaf", 2, R.drawable.espresso_decaf, R.id.fragment_cafe_bt2, R.id.fragment_cafe_label2);
        setupCafeButton("Espresso Intenso", 2, R.drawable.espresso_intenso, R.id.fragment_cafe_bt3, R.id.fragment_cafe_label3);
        setupCafeButton("Espresso Barista", 1, R.drawable.espresso_barista, R.id.fragment_cafe_bt4, R.id.fragment_cafe_label4);
        setupCafeButton("Espresso Ardenza", 2, R.drawable.espresso_ritreto_ardenza, R.id.fragment_cafe_bt5, R.id.fragment_cafe_label5);
        clearCafeButton(R.id.fragment_cafe_bt6, R.id.fragment_cafe_label6);
    }

    /**
     * Two drinks; slots 3 to 6 are blanked.
     */
    public void loadNesteaScreen(){
        setupCafeButton("Nestea Limão", 7, R.drawable.nestea_limao, R.id.fragment_cafe_bt1, R.id.fragment_cafe_label1);
        setupCafeButton("Nestea Pêssego", 7, R.drawable.nestea_pessego, R.id.fragment_cafe_bt2, R.id.fragment_cafe_label2);
        clearCafeButton(R.id.fragment_cafe_bt3, R.id.fragment_cafe_label3);
        clearCafeButton(R.id.fragment_cafe_bt4, R.id.fragment_cafe_label4);
        clearCafeButton(R.id.fragment_cafe_bt5, R.id.fragment_cafe_label5);
        clearCafeButton(R.id.fragment_cafe_bt6, R.id.fragment_cafe_label6);
    }

    /**
     * Two drinks; slots 3 to 6 are blanked.
     */
    public void loadLongoScreen(){
        setupCafeButton("Caffé Buongiorno", 4, R.drawable.lungo_buogirorno, R.id.fragment_cafe_bt1, R.id.fragment_cafe_label1);
        setupCafeButton("Lungo", 4, R.drawable.lungo_lungo, R.id.fragment_cafe_bt2, R.id.fragment_cafe_label2);
        clearCafeButton(R.id.fragment_cafe_bt3, R.id.fragment_cafe_label3);
        clearCafeButton(R.id.fragment_cafe_bt4, R.id.fragment_cafe_label4);
        clearCafeButton(R.id.fragment_cafe_bt5, R.id.fragment_cafe_label5);
        clearCafeButton(R.id.fragment_cafe_bt6, R.id.fragment_cafe_label6);
    }

    /**
     * Two drinks; slots 3 to 6 are blanked.
     */
    public void loadChaScreen(){
        setupCafeButton("Chai Tea Latte", 3, R.drawable.cha_tea_latte, R.id.fragment_cafe_bt1, R.id.fragment_cafe_label1);
        setupCafeButton("Marrakesh Style Tea", 6, R.drawable.cha_marrakesh_style_tea, R.id.fragment_cafe_bt2, R.id.fragment_cafe_label2);
        clearCafeButton(R.id.fragment_cafe_bt3, R.id.fragment_cafe_label3);
        clearCafeButton(R.id.fragment_cafe_bt4, R.id.fragment_cafe_label4);
        clearCafeButton(R.id.fragment_cafe_bt5, R.id.fragment_cafe_label5);
        clearCafeButton(R.id.fragment_cafe_bt6, R.id.fragment_cafe_label6);
    }

    /**
     * Finds its views through getView(), so it may only run once the fragment's view exists, as in
     * onViewCreated and later. Each call replaces the slot's previous click listener. The listener
     * keeps coffeeCount and sends it on click, while a count of 0 or less makes the click do
     * nothing.
     */
    private void setupCafeButton(String text, final int coffeeCount, int image, int btResId, int labelResId){
        ImageButton bt = (ImageButton)getView().findViewById(btResId);
        bt.setImageResource(image);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (coffeeCount > 0) {
                    prepareCoffe(coffeeCount);
                }
            }
        });
        TextView label = (TextView)getView().findViewById(labelResId);
        label.setText(text);
    }

    private void clearCafeButton(int btResId, int labelResId) {
        // A count of -1 leaves the slot inert, and its label becomes empty.
        setupCafeButton("", -1, -1, btResId, labelResId);
    }

    /**
     * The drawer is checked before the lever, so when both are reported "OFF" only the tray
     * message appears. Either problem shows a dialog with a single Ok button and sends nothing.
     */
    public void prepareCoffe(final int value){
        String problema = null;
        if (cafeStatus.drawer.equals("OFF"))
            problema = "Não é possível executar tarefa. A bandeja da cafeteira está aberta.";
        else if (cafeStatus.lever.equals("OFF"))
            problema = "Não é possível executar tarefa. A alavanca da cafeteira está no centro.";
        if (problema != null) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Problema com a cafeteira")
                    .setMessage(problema)
                    .setNegativeButton("Ok", null)
                    .create()
                    .show();
        } else
        try {
            // comandoBarra is a template: with value 3, every *VALOR* becomes 3 before the command
            // goes to the ambient's socket. A missing key, including the case where cafeData is
            // still empty, throws here and nothing is sent.
            String comando = cafeData.getString("comandoBarra");
            String final_string = comando.replace("*VALOR*", "" +value);
            ((ScreenConf)getActivity().getApplication()).sendToMelbeVelSocketAmbient(final_string, ambientNumber, true);
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onStatusReceived(String statusMessage, String dependency) {
        // Drops the first and last characters, splits the rest on ';', then splits each part on ':
        // '. For example, "[LEVER: OFF;DRAWER: ON]" sets lever to OFF and drawer to ON. Keys other
        // than the four below are ignored.
        String[] messageSplited = statusMessage.substring(1, statusMessage.length()-1).split(";");
        for (String s : messageSplited) {
            String[] pair = s.split(": ");
            switch (pair[0]) {
                case "STATUS":
                    cafeStatus.cafe = pair[1];
                    break;
                case "STATE":
                    cafeStatus.state = pair[1];
                    break;
                case "LEVER":
                    cafeStatus.lever = pair[1];
                    break;
                case "DRAWER":
                    cafeStatus.drawer = pair[1];
                    break;
            }
        }
        Log.d("Cafe", statusMessage);
    }

    /**
     * Holds the last value received for each of the four status keys.
     */
    private class CafeStatus {
        public String cafe = "";
        public String state = "";
        public String lever = "";
        public String drawer = "";
    }
}
