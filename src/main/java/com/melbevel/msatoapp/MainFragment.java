/*
 * Builds the screen for one ambient: a column of up to six scene buttons and a bar of module
 * buttons, both filled from the per-central JSON held by the ScreenConf application object. The
 * factory newInstance(int, ScreenConf, int, String) must run before the view is made, because it
 * loads the scenes into cenName and cenProtocol and the module flags into modulesToPut, which
 * onCreateView then turns into buttons. A scene click sends that scene's command through
 * ScreenConf for this ambient. A module click swaps a module fragment into a content layout,
 * picked by tablet or phone, and resets the shared iluminationListeners. The bar shows at most six
 * slots and pages with arrow buttons when more than six modules are enabled; on tablets onResume
 * reopens a module automatically.
 */
package com.melbevel.msatoapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melbevel.init.R;
import com.melbevel.msatoapp.helper.FragmentReplacer;
import com.melbevel.utils.ScreenConf;
import com.melbevel.utils.SocketManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ResourceType")
public class MainFragment extends Fragment implements SocketManager.socketListener{
    /**
     * Bundle key under which newInstance(int) stores the layout id that onCreateView reads back
     * into res.
     */
    private static String WINDOW_IDENTIFIER = "window";
    /**
     * Ambient display name, used in the scene title and passed to most module fragments.
     */
    private  String thisAmbient;
    /**
     * Assigned in onCreateView from the Application, not by the factory that receives a
     * ScreenConf, so scene and module clicks depend on the view having been created first.
     */
    ScreenConf sc;
    /**
     * Ambient index across all centrals; sc.getCentralNumber turns it into a pair of central index
     * and ambient index within that central.
     */
    int ambientNumber;
    Activity act;
    /**
     * Set on tablets by the create*Fragment methods, except the camera one.
     */
    private Fragment currentFragment;
    /**
     * Keys looked up in the availability map; position i matches imgrsc[i] and modulesToPut[i] for
     * i from 0 to 10.
     */
    final String[] nomesModules = {"iluminacao",
            "arcondicionado", "tv", "receiver", "bluray", "camera", "cortina", "cabosat","cafe", "AppleTV", "AppleTV3"};
    /**
     * One icon per scene slot; six entries to match the six-scene cap in putcenario.
     */
    final int[] cenaIcon = new int[]{R.drawable.cena1, R.drawable.cena2,
            R.drawable.cena3, R.drawable.cena4,
            R.drawable.cena5, R.drawable.cena6};

    /**
     * Indexes 0 to 10 are module icons in nomesModules order. Index 11 is the right arrow and 12
     * the left arrow, which moduleButtonListener maps to the paging actions.
     */
    final int[] imgrsc = new int[]{R.drawable.module_button_light,
            R.drawable.module_button_temperature,
            R.drawable.module_button_tv,
            R.drawable.module_button_audio,
            R.drawable.module_button_bluray,
            R.drawable.module_button_camera,
            R.drawable.module_button_cortina,
            R.drawable.module_button_cabosat,
            R.drawable.module_button_coffee,
            R.drawable.module_button_appletv,
            R.drawable.module_button_appletv,
            R.drawable.btn_seta_direita,
            R.drawable.btn_seta_esquerdo,};
    /**
     * Layout id taken from the arguments, or -1 to return the default scene layout.
     */
    int res = -1;

    /**
     * Stores only the layout id, with no scenes, modules or ambient set, so screens with ambient
     * data go through the four-argument factory.
     */
    public static MainFragment newInstance(int i) {
        MainFragment main = new MainFragment();
        Bundle args = new Bundle();
        args.putInt(WINDOW_IDENTIFIER, i);
        main.setArguments(args);
        return main;
    }

    /**
     * The fragment of ambient ambientNumber (numbered across all centrals) as the data stands:
     * its scenes, modules, name and number.
     */
    public static MainFragment newInstance(int i, ScreenConf sc, int ambientNumber, String nome) {
        // cn.get(0) picks the central, and through getServerip the key into getData(); cn.get(1)
        // picks the ambient inside that central's array. Scenes are read in JSON order, and
        // putcenario drops any after the sixth.
        ArrayList<Integer> cn = sc.getCentralNumber(ambientNumber);
        MainFragment mf = newInstance(i);
        JSONArray cenarios = sc.getData().optJSONArray(sc.getServerip(cn.get(0))).optJSONObject(cn.get(1)).optJSONArray("cenarios");
        for (int c = 0; c < cenarios.length(); c++) {
            JSONObject cenJson = cenarios.optJSONObject(c);
            mf.putcenario(cenJson.optString("nome"), cenJson.optString("comando"));
        }
        mf.enableModules(sc.getAvailableModules(cn.get(0), cn.get(1)));
        mf.setAmbientName(nome);
        mf.setAmbientNumber(ambientNumber);
        return mf;
    }

    public void setAmbientName(String str) {
        thisAmbient = str;
    }

    /**
     * Scene buttons in creation order, so index k matches cenName.get(k); cleared and rebuilt on
     * each onCreateView.
     */
    ArrayList<Button> buttonCen = new ArrayList<Button>();

    List<String> cenName = new ArrayList<String>();

    /**
     * Number of accepted scenes, at most 6. It bounds both the button loop in onCreateView and the
     * search in buttonCenClick.
     */
    int count_cen = 0;
    /**
     * Flags indexed like imgrsc; enableModules only sets 0 to 10, so the two arrow slots stay
     * false.
     */
    boolean[] modulesToPut = new boolean[imgrsc.length];
    /**
     * Latest clickable ImageButton created for each index; moduleButtonListener and onResume
     * compare against these by identity.
     */
    ImageButton[] moduleButton = new ImageButton[imgrsc.length];

    /**
     * Scene name to command. A repeated name keeps the later command, and every button showing
     * that name sends it.
     */
    Hashtable<String, String> cenProtocol = new Hashtable<String, String>();

    /**
     * A duplicate name still takes a slot in cenName and raises count_cen, so it produces a second
     * button.
     */
    void putcenario(String n, String p) {
  	/*
  	 * o limite de cenarios visiveis na tela e 6
  	 * */
        if (count_cen != 6) {
            cenName.add(n);
            cenProtocol.put(n, p);
            count_cen++;
        }
    }

    /**
     * smallestScreenWidthDp exists only from API 13, so older devices count as phones; 600dp or
     * more counts as a tablet.
     */
    public boolean isTablet() {

        if (Build.VERSION.SDK_INT >= 13) {
            if (getResources().getConfiguration().smallestScreenWidthDp >= 600) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Finds the clicked button by identity among the first count_cen scene buttons. It then
     * vibrates for 100 ms unless vibratePref in generalPrefs is false (the default is true), looks
     * up the command by the button's text and sends it for this ambient through sc.
     */
    public void buttonCenClick(View v) {
        for (int i = 0; i < count_cen; i++) {
            if (v == buttonCen.get(i)) {
                SharedPreferences prefs = getActivity().getSharedPreferences("generalPrefs", Context.MODE_PRIVATE);
                boolean vibrate = prefs.getBoolean("vibratePref", true);
                if(vibrate){
                    Vibrator vib = (Vibrator)getActivity().getSystemService(Service.VIBRATOR_SERVICE);
                    vib.vibrate(100);
                }
                // The text works as a key because onCreateView sets each button's text to its
                // scene name, the same key used in cenProtocol.
                String command = cenProtocol.get(buttonCen.get(i).getText()
                        .toString());
                sc.sendToMelbeVelSocketAmbient(command, ambientNumber);

            }
        }

    }

    /**
     * Every create*Fragment method follows these steps. Tablets put the module in component_layout
     * and record it in currentFragment, while phones use module_fragment_layout. Views added
     * straight to the container are removed before replace, and then the transaction is committed.
     */
    public void createReceiverFragment() {

        Fragment fragment = ReceiverFragment.newInstance(ambientNumber, thisAmbient);
        FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
        LinearLayout content;

        if(this.isTablet()){

            currentFragment = fragment;

            content = (LinearLayout)getActivity().findViewById(R.id.component_layout);
        }else{

            content = (LinearLayout)getActivity().findViewById(R.id.module_fragment_layout);
        }

        content.removeAllViews();

        transaction.replace(content.getId(), fragment);
        transaction.commit();
    }

    /**
     * Same steps as createReceiverFragment, with BlurayFragment.
     */
    public void createBlurayFragment(){

        Fragment fragment = BlurayFragment.newInstance(ambientNumber, thisAmbient);
        FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
        LinearLayout content;

        if(this.isTablet()){
            currentFragment = fragment;
            content = (LinearLayout)getActivity().findViewById(R.id.component_layout);
        }else{
            content = (LinearLayout)getActivity().findViewById(R.id.module_fragment_layout);
        }

        content.removeAllViews();

        transaction.replace(content.getId(), fragment);
        transaction.commit();
    }

    /**
     * Same steps as createReceiverFragment, with TVSliderFragment.
     */
    public void createTVFragment(){

        Fragment fragment = TVSliderFragment.newInstance(ambientNumber, thisAmbient);
        FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
        LinearLayout content;

        if(this.isTablet()){
            currentFragment = fragment;
            content = (LinearLayout)getActivity().findViewById(R.id.component_layout);
        }else{
            content = (LinearLayout)getActivity().findViewById(R.id.module_fragment_layout);
        }

        content.removeAllViews();

        transaction.replace(content.getId(), fragment);
        transaction.commit();
    }

    public void createIluminationFragment() {

        Fragment fragment = IluminationSliderFragment.newInstance(ambientNumber, thisAmbient);
        FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
        LinearLayout content;
        if(this.isTablet()) {
            currentFragment=fragment;
            content = (LinearLayout) getActivity().findViewById(R.id.component_layout);
        }else{
            content = (LinearLayout) getActivity().findViewById(R.id.module_fragment_layout);
        }
        content.removeAllViews();
        transaction.replace(content.getId(), fragment);
        transaction.commit();
        // Asks for a redraw of the cleared container; the committed transaction itself runs later
        // on the main thread.
        content.invalidate();

    }

    /**
     * Reads the configs.camera array of this ambient to choose between the single- and
     * multi-camera views. Unlike the other create methods, it leaves currentFragment unchanged.
     */
    private void createCameraFragment() {

        ArrayList<Integer> centralNumber = sc.getCentralNumber(ambientNumber);
        String serverip = sc.getServerip(centralNumber.get(0));

        try {
            JSONArray cameras = sc.getData().getJSONArray(serverip).getJSONObject(centralNumber.get(1)).getJSONObject("configs").getJSONArray("camera");
            FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
            LinearLayout content;
            if (this.isTablet()) {
                content = (LinearLayout) getActivity().findViewById(R.id.component_layout);
            } else {
                content = (LinearLayout) getActivity().findViewById(R.id.module_fragment_layout);
            }
            content.removeAllViews();

            // Zero or one camera both open CameraFragment at index 0; two or more open
            // MultiCameraFragment.
            if(cameras.length() > 1){
                transaction.replace(content.getId(), MultiCameraFragment.newInstance(ambientNumber, thisAmbient));
            }else{
                transaction.replace(content.getId(), CameraFragment.newInstance(ambientNumber, 0));
            }

            transaction.commit();


        }catch(JSONException e){
            // A missing key on the path to configs.camera makes the get* calls throw
            // JSONException, which is only logged, and no fragment is shown.
            e.printStackTrace();
        }catch(NullPointerException e){
            // A NullPointerException anywhere in the lookup or layout steps shows the no-camera
            // toast instead.
            Toast.makeText(getActivity(), "Não foi encontrada nenhuma câmera para este ambiente", Toast.LENGTH_SHORT).show();
        }
    }

    public void createArcondFragment() {

        Fragment fragment = ArcondSliderFragment.newInstance(ambientNumber, thisAmbient);
        FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
        LinearLayout content;
        if(this.isTablet()) {
            currentFragment=fragment;
            content = (LinearLayout) getActivity().findViewById(R.id.component_layout);
        }else{
            content = (LinearLayout) getActivity().findViewById(R.id.module_fragment_layout);
        }

        content.removeAllViews();

        transaction.replace(content.getId(), fragment);
        transaction.commit();
    }

    public void createCoffeeFragment(){

        // Unlike the other modules, this one is given fixed extra arguments rather than the
        // ambient name.
        Fragment fragment = CafeFragment.newInstance(ambientNumber,0,"Cafe");
        FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
        LinearLayout content;
        if(this.isTablet()) {
            currentFragment=fragment;
            content = (LinearLayout) getActivity().findViewById(R.id.component_layout);
        }else{
            content = (LinearLayout) getActivity().findViewById(R.id.module_fragment_layout);
        }

        content.removeAllViews();

        transaction.replace(content.getId(), fragment);
        transaction.commit();
    }

    public void createAppleTVFragment(){

        Fragment fragment = AppleTVFragment.newInstance(ambientNumber,thisAmbient);
        FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
        LinearLayout content;
        if(this.isTablet()) {
            currentFragment=fragment;
            content = (LinearLayout) getActivity().findViewById(R.id.component_layout);
        }else{
            content = (LinearLayout) getActivity().findViewById(R.id.module_fragment_layout);
        }
        content.removeAllViews();

        transaction.replace(content.getId(), fragment);
        transaction.commit();
    }

    public void createAppleTV3Fragment(){
        Fragment fragment = AppleTV3Fragment.newInstance(ambientNumber,thisAmbient);
        FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
        LinearLayout content;
        if(this.isTablet()) {
            currentFragment=fragment;
            content = (LinearLayout) getActivity().findViewById(R.id.component_layout);
        }else{
            content = (LinearLayout) getActivity().findViewById(R.id.module_fragment_layout);
        }

        content.removeAllViews();

        transaction.replace(content.getId(), fragment);
        transaction.commit();
    }

    public void createCaboSatFragment(){

        Fragment fragment = CaboSatSliderFragment.newInstance(ambientNumber, thisAmbient);
        FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
        LinearLayout content;
        if(this.isTablet()) {
            currentFragment=fragment;
            content = (LinearLayout) getActivity().findViewById(R.id.component_layout);
        }else{
            content = (LinearLayout) getActivity().findViewById(R.id.module_fragment_layout);
        }

        content.removeAllViews();

        transaction.replace(content.getId(), fragment);
        transaction.commit();
    }

    public void createCortinaFragment() {

        Fragment fragment = CortinaSliderFragment.newInstance(ambientNumber, thisAmbient);
        FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
        LinearLayout content;
        if(this.isTablet()) {
            currentFragment=fragment;
            content = (LinearLayout) getActivity().findViewById(R.id.component_layout);
        }else{
            content = (LinearLayout) getActivity().findViewById(R.id.module_fragment_layout);
        }

        content.removeAllViews();

        transaction.replace(content.getId(), fragment);
        transaction.commit();
    }

    /**
     * Adds one slot to the module bar. A clickable slot is stored in moduleButton[button_id] and
     * wired to moduleButtonListener; a non-clickable one is only a picture of an unavailable
     * module.
     */
    public void insert_button(LinearLayout parent,int button_id,boolean clickable){
        if(clickable){
            moduleButton[button_id] = new ImageButton(getActivity());
            moduleButton[button_id].setImageResource(imgrsc[button_id]);
            // The tablet bar is vertical (height 0, weight 1) and the phone bar horizontal (width
            // 0, weight 1), so each slot gets an equal share of the bar.
            if(this.isTablet())
                moduleButton[button_id].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
            else
                moduleButton[button_id].setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1));

            moduleButton[button_id].setAdjustViewBounds(true);
            moduleButton[button_id].setPadding(0, 0, 0, 0);
            moduleButton[button_id].setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Resource 0 removes the default button background, so only the icon is drawn.
            moduleButton[button_id].setBackgroundResource(0);
            // Every clickable slot is marked selected; onResume relies on this to find the first
            // built module.
            moduleButton[button_id].setSelected(true);
            moduleButton[button_id].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moduleButtonListener(v);
                }
            });
            parent.addView(moduleButton[button_id]);
        }else{

            // This placeholder is not stored in moduleButton and gets no listener, so
            // moduleButtonListener can never match it.
            ImageButton b = new ImageButton(getActivity());
            b.setImageResource(imgrsc[button_id]);
            if(this.isTablet())
                b.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
            else
                b.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1));
            b.setAdjustViewBounds(true);
            b.setPadding(0, 0, 0, 0);
            b.setScaleType(ImageView.ScaleType.FIT_CENTER);
            b.setBackgroundResource(0);
            parent.addView(b);
        }

    }

    // Shows the left arrow followed by the last five enabled modules
    public void moduleBarRightShift(){
        LinearLayout parent=((LinearLayout)(getActivity().findViewById(R.id.linear_fragment).findViewById(R.id.fragment_modulebar)));
        int n=0;
        for(int i = 0; i < nomesModules.length; i++){
            if(modulesToPut[i])
                n++;
        }
        // n becomes how many leading enabled modules to skip. With 8 enabled, n = 3, so the 4th to
        // 8th come after the left arrow (index 12), six views in all.
        n-=5;
        parent.removeAllViews();
        insert_button(parent, 12, true);

        int count=0;
        for(int i = 0; i < nomesModules.length; i++){

            if(modulesToPut[i]){
                count++;
                if(count>n){
                    insert_button(parent, i, true);
                }
            }
        }

    }

    // Shows the first five enabled modules followed by the right arrow
    public void moduleBarLeftShift(){
        LinearLayout parent=((LinearLayout)(getActivity().findViewById(R.id.linear_fragment).findViewById(R.id.fragment_modulebar)));
        parent.removeAllViews();
        // Adds enabled modules until a seventh is found. Then the sixth view is removed and the
        // right arrow (index 11) goes in its place, giving five modules and the arrow. With six or
        // fewer enabled, all of them show and no arrow appears.
        int count=0;
        for(int i = 0; i < nomesModules.length; i++){

            if(modulesToPut[i]){

                if(count==6)
                {
                    parent.removeViewAt(5);
                    insert_button(parent, 11, true);
                    break;
                }
                if(count<=6){
                    insert_button(parent, i, true);
                    count++;
                }

            }
        }


    }
    void setAmbientNumber(int ambientNumber){
        this.ambientNumber=ambientNumber;
    }

    /**
     * Marks each module whose key maps to TRUE. Absent or false keys leave the flag as it was, so
     * repeated calls only ever add modules.
     */
    public void enableModules(Hashtable<String, Boolean> initMap) {
        for (int i = 0; i < nomesModules.length; i++) {
            Boolean v = initMap.get(nomesModules[i]);
            if (v != null && v)
                modulesToPut[i] = true;
        }
        // O coringa é o rgb
        Boolean v = initMap.get("rgb");
        // An rgb entry of TRUE also turns on lighting slot 0.
        if (v != null && v)
            modulesToPut[0] = true;
    }

    /**
     * Matches the clicked view against moduleButton by identity and dispatches on its index: 0 to
     * 10 open a module fragment, and 11 and 12 page the bar. The break after the switch stops the
     * search at the first match.
     */
    public void moduleButtonListener(View v)
    {
        for (int i = 0; i < imgrsc.length; i++) {

            if (v == moduleButton[i]) {

                // Lighting gets a fresh empty iluminationListeners list before its view is created. Every
                // other module clears it, and the arrows leave it unchanged.
                switch (i) {
                    case 0:
                        sc.iluminationListeners = new ArrayList<>();
                        createIluminationFragment();

                        break;
                    case 1:
                        createArcondFragment();
                        sc.iluminationListeners = null;
                        break;
                    case 2:
                        createTVFragment();
                        sc.iluminationListeners = null;
                        break;
                    case 3:
                        createReceiverFragment();
                        sc.iluminationListeners = null;
                        break;
                    case 4:
                        createBlurayFragment();
                        sc.iluminationListeners = null;
                        break;
                    case 5:
                        createCameraFragment();
                        sc.iluminationListeners = null;
                        break;
                    case 6:
                        createCortinaFragment();
                        sc.iluminationListeners = null;
                        break;
                    case 7:
                        createCaboSatFragment();
                        sc.iluminationListeners = null;
                        break;
                    case 8:
                        createCoffeeFragment();
                        sc.iluminationListeners = null;
                        break;
                    case 9:
                        createAppleTVFragment();
                        sc.iluminationListeners = null;
                        break;
                    case 10:
                        createAppleTV3Fragment();
                        sc.iluminationListeners = null;
                        break;
                    case 11:
                        moduleBarRightShift();
                        break;
                    case 12:
                        moduleBarLeftShift();
                        break;
                }
                break;
            }

        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            // getArguments() is null when the fragment was built without a factory; the exception
            // this raises is caught, and res stays -1.
            res = getArguments().getInt(WINDOW_IDENTIFIER, -1);
        }catch(Exception e){
            e.printStackTrace();
        }
        // The Application object is the shared ScreenConf; this is the only place sc is set.
        sc = ((ScreenConf) getActivity().getApplication());

        LinearLayout cenarioLayout = (LinearLayout) inflater.inflate(R.layout.cenariolayout, container, false);
        TextView tv_title = ((TextView) cenarioLayout.findViewById(R.id.cenario_title));
        tv_title.setText(thisAmbient + " - " + "Cenários");
        tv_title.setGravity(Gravity.LEFT);

        LinearLayout botoes_cen = ((LinearLayout) cenarioLayout
                .findViewById(R.id.Botoes_cenarios));

        // A view made again (the fragment shown once more) holds only its own scene buttons
        buttonCen.clear();
        int count_tam = 0;
        while (count_tam < count_cen) {
            View it = 	inflater.inflate(R.layout.row_main_fragment_scene,cenarioLayout,false);

            Button b = ((Button)it.findViewById(R.id.row_main_fragment_scene_text_bt));
            b.setText(cenName.get(count_tam));
            b.setTextColor(Color.WHITE);
            b.setBackgroundResource(R.drawable.cena_btn_bg);
            // Larger scene text on tablets.
            if(isTablet())
                b.setTextSize(20);
            // setAllCaps exists only from API 14; on older devices the catch keeps view creation
            // from failing.
            try {
                b.setAllCaps(false);
            } catch (NoSuchMethodError e) {
                e.printStackTrace();
            }

            ImageView image = ((ImageView)it.findViewById(R.id.row_main_fragment_scene_image_bt));
            image.setImageResource(cenaIcon[count_tam]);
            // setZ exists only from API 21. It raises the icon above its button so it stays drawn
            // on top, and older devices skip it.
            try {
                b.setZ(100);
                image.setZ(101);
            } catch (NoSuchMethodError e) {
            }

            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    buttonCenClick(v);
                }


            });
            // A long press asks before removing this scene; the dialog closes over the scene name,
            // the server ip and the ambient's index within its central.
            b.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    final String cena = ((Button) v).getText().toString();
                    ArrayList<Integer> cn = sc.getCentralNumber(ambientNumber);
                    final String ip = sc.getServerip(cn.get(0));
                    final int ambNumberInCentral = cn.get(1);
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Remover cenário:")
                            .setMessage("Deseja mesmo remover a cena "
                                    + cena + " do ambiente?")
                            .setPositiveButton("Sim",new DialogInterface.OnClickListener() {

                                // Removes the scene from the stored data and rebuilds this screen
                                // from that data with the same layout id, then swaps it into
                                // linear_fragment so the removed button is gone.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ((ScreenConf) getActivity().getApplication())
                                            .removeCenarioFromAmbiente(
                                                    cena, ambNumberInCentral, ip);
                                    MainFragment mf = MainFragment.newInstance(res, sc, ambientNumber, thisAmbient);
                                    FragmentReplacer.replace(getActivity()
                                            .getSupportFragmentManager(), mf,
                                            R.id.linear_fragment);
                                    sc.iluminationListeners = null;
                                    Toast.makeText(getActivity(),
                                            "Cenário removido", Toast.LENGTH_SHORT)
                                            .show();

                                }
                            })
                            .setNegativeButton("Não", null).create().show();
                    // The long press is consumed, so lifting the finger sends no scene command
                    return true;
                }
            });
            buttonCen.add(b);

            botoes_cen.addView(it);
            // Thin separator (weight 0.02) under each scene row, coloured except under the last
            // scene.
            RelativeLayout lExtra = new RelativeLayout(getActivity());
            lExtra.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,0.02f));
            if(count_tam!=count_cen-1)
                lExtra.setBackgroundColor(Color.rgb(51,72,93));
            botoes_cen.addView(lExtra);
            count_tam++;
        }

        // Filler taking the space of the unused scene slots
        LinearLayout lExtra = new LinearLayout(getActivity());
        // With 4 scenes the filler weight is 6 - 4 = 2; with none it is 6.
        lExtra.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,6-count_tam));
        botoes_cen.addView(lExtra);

        LinearLayout llparent = (LinearLayout) cenarioLayout
                .findViewById(R.id.fragment_modulebar);

        // Same first-page build as moduleBarLeftShift: with 8 enabled modules the bar gets five
        // module buttons and then the right arrow.
        int count = 0;
        for (int i = 0; i < imgrsc.length; i++) {

            if (modulesToPut[i]) {
                if (count == 6) {
                    llparent.removeViewAt(5);
                    insert_button(llparent, 11, true);
                    break;
                }
                if (count <= 6) {
                    insert_button(llparent, i, true);
                    count++;
                }
            }

        }

        // Fill the remaining slots with disabled buttons of unavailable modules
        int i=0;

        // Each outer pass fills one remaining slot with the next unavailable module among indexes
        // 0 to 9; the bound imgrsc.length - 3 = 10 leaves out index 10 and the arrows. When none
        // are left, a pass adds nothing but count still rises, so the loop ends at six. Example:
        // with only 0 and 2 enabled, count starts at 2 and disabled 1, 3, 4 and 5 fill the bar.
        while (count < 6) {

            while (i < imgrsc.length - 3) {

                if (!modulesToPut[i]) {

                    insert_button(llparent, i, false);

                    i++;
                    break;
                }
                i++;
            }
            count++;

        }
        // When a layout id was passed in, that layout is returned instead of cenarioLayout. The scene and
        // module buttons are still built above, so the fields they fill are set in both cases.
        if (res != -1) {
            return inflater.inflate(res, container, false);
        }

        return cenarioLayout;

    }

    @Override
    public void onResume() {
        super.onResume();
        // On tablets the content pane sits next to the bar. Resuming re-opens the lowest-index
        // selected module button among 0 to 8 through moduleButtonListener, which also resets
        // iluminationListeners; modules 9 and 10 are never opened this way.
        if (isTablet()) {
            for (int i = 0; i < 9; i++) {

                if (moduleButton[i] != null && moduleButton[i].isSelected()) {

                    moduleButtonListener(moduleButton[i]);
                    break;
                }

            }
            try {
                // Sets the background drawable to alpha 200 of 255. mutate() keeps the change away
                // from other users of the same drawable state, and a missing view or background is
                // ignored.
                getActivity().findViewById(R.id.layout_background_image).getBackground().mutate().setAlpha(200);
            } catch (Exception e) {

            }
        }



    }



    /**
     * Required by SocketManager.socketListener; this fragment does nothing with incoming socket
     * data.
     */
    @Override
    public void onSocketListen(String command, String data) {

    }

}
