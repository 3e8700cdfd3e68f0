/*
 * Lists the scenes stored on each configured central and lets the user run a scene, add it to an
 * ambiente, or open it for editing. onCreateView calls fillList, which binds the list listeners
 * and starts a worker thread. For each server IP up to the first null, the thread reads the scene
 * list and channel nicknames, filters and relabels the entries, and posts them to the adapter on
 * the UI thread. Three lists stay index-aligned and every listener reads the same position from
 * all of them: sceneCommand holds raw names, ipsArray the IP each came from, and the adapter the
 * display labels.
 */
package com.melbevel.msatoapp.sceneedit;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.melbevel.init.R;
import com.melbevel.msatoapp.helper.FragmentReplacer;
import com.melbevel.utils.DatabaseHandler;
import com.melbevel.utils.ScreenConf;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CenariosFragment extends Fragment{

    /**
     * Bundle keys shared by newInstance, which writes the values, and onCreate, which reads them
     * back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    /**
     * Blocking progress dialog that fillList shows before starting the loader thread; the thread
     * dismisses it after the last server has been processed.
     */
    ProgressDialog dialog;

    /**
     * Raw scene names in list order, recreated on every fillList call; an item click sends the
     * entry at that position wrapped in braces.
     */
    ArrayList<String> sceneCommand;

    public CenariosFragment(){
        // Required empty public constructor
    }

    /**
     * Passes the values through the arguments Bundle because the framework re-creates fragments
     * with the empty constructor, and only the arguments are restored.
     */
    public static CenariosFragment newInstance(String param1, String param2){
        CenariosFragment fragment = new CenariosFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built with the plain constructor instead of
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState){

        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_cenarios, container, false);

        // Only binds listeners and starts the background loader; the list receives its adapter
        // later, from the worker thread.
        fillList(view);

        ((Button) view.findViewById(R.id.cenarios_new_scene)).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(final View bview){
                // Leaving editing mode and clearing the shared builder for getServerip(0) makes
                // the editor open with an empty scene rather than the last edited one.
                SceneCommandUtility.setEditingMode(false);
                SceneCommandUtility.getSharedInstance(((ScreenConf) getActivity().getApplication()).getServerip(0)).clear(); //reset the scene string
                createNewScene(bview);
            }
        });

        return view;
    }

    /**
     * Resets the three position-aligned lists, wires item, long-press and swipe-menu handlers,
     * then loads scenes from every server on a background thread.
     */
    public void fillList(final View view){

        final SwipeMenuListView scenesList = (SwipeMenuListView) view.findViewById(R.id.fragment_cenario_list);
        final ArrayAdapter<String> scenesAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        // IP of the central each list entry came from; it resolves the central number for sending
        // and the host for the edit request.
        final ArrayList<String> ipsArray = new ArrayList<String>();
        sceneCommand = new ArrayList<String>();

        // Tapping sends the raw name in braces, e.g. entry "acesso.x.Sala" sends
        // "{acesso.x.Sala}", to the central number derived from that entry's IP.
        scenesList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id){
                ((ScreenConf) getActivity().getApplication()).sendToMelbeVelSocketCentral("{" + sceneCommand.get(position) + "}", ((ScreenConf) CenariosFragment.this.getActivity().getApplication()).getCentralNumber(ipsArray.get(position)), true);
            }
        });

        scenesList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {

                // The long-press dialog lists the ambientes of that entry's central; the chosen
                // index and the display label, not the raw name, go to addCenarioToAmbiente.
                final String[] ambienteNames = ((ScreenConf) CenariosFragment.this.getActivity().getApplication()).getAmbienteNames(ipsArray.get(position));

                new AlertDialog.Builder(CenariosFragment.this.getActivity())
                        .setTitle("Adicionar para ambiente:")
                        .setItems(ambienteNames, new DialogInterface.OnClickListener(){
                            public void onClick(final DialogInterface dialog, final int which){

                                // The boolean returned by addCenarioToAmbiente selects the success
                                // or failure toast.
                                if(((ScreenConf) CenariosFragment.this.getActivity().getApplication()).addCenarioToAmbiente(scenesAdapter.getItem(position), which, ipsArray.get(position))) {
                                    Toast.makeText(CenariosFragment.this.getActivity(), "Cenário adicionado ao ambiente!", Toast.LENGTH_SHORT).show();
                                }else{
                                    Toast.makeText(CenariosFragment.this.getActivity(), "Não foi possível adicionar cenário..", Toast.LENGTH_SHORT).show();
                                }

                            }
                        })
                        .setNegativeButton("Cancelar", null)
                        .create()
                        .show();

                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });

        // Not cancelable, so the user cannot touch the list while the worker thread is still
        // filling it.
        dialog = ProgressDialog.show(getActivity(), "Por Favor Aguarde ...", "Carregando aplicativo ...", true);
        dialog.setCancelable(false);
        dialog.setIcon(R.drawable.logomsato);

        // Loading runs off the UI thread, and every adapter change is posted back with
        // runOnUiThread, because an ArrayAdapter may only be changed on the UI thread.
        Thread wait = new Thread(){
            @Override
            public void run(){
                // The loop stops at the first null IP, so any server listed after a null entry is
                // never loaded.
                for(final String serverIp : ((ScreenConf) getActivity().getApplication()).getServersip()){
                    if(serverIp == null){
                        break;
                    }
                    String cenarios = ((ScreenConf) getActivity().getApplication()).getSyncCenarios(serverIp, getActivity());
                    // Stays null when nicknames are missing or are not valid JSON; in that case
                    // the relabelling below is skipped and the plain names are shown.
                    JSONObject apelidos = null;
                    try{
                        apelidos = new JSONObject(((ScreenConf) getActivity().getApplication()).getSyncApelidos(serverIp, getActivity()));
                    }catch(NullPointerException | JSONException exc){
                        // no channel nicknames available
                    }
                    Log.d("DEBUG", cenarios);
                    try{
                        //Verify if user can access scenes starting with "acesso."
                        final ScreenConf conf = (ScreenConf)getActivity().getApplication();
                        DatabaseHandler dbh = new DatabaseHandler(getContext());
                        // User details are looked up by this server's central number; their
                        // access_users value is a list of quoted user names.
                        HashMap<String,String> map = dbh.getUserDetails(conf.getCentralNumber(serverIp));

                        Log.d("DEBUG", "ACCESS_USERS: " + map.get("access_users"));
                        String temp = map.get("access_users");
                        // can_show_access_scenarios will be true if ACCESS_USERS list have *ALL or the user's name
                        boolean can_show_access_scenarios = (temp == null) ? false : temp.contains("\"*ALL\"") ? true : temp.contains("\"" + map.get("username") + "\"");
                        Log.d("DEBUG", "can_show_access_scenarios: "+Boolean.toString(can_show_access_scenarios));

                        // The response may carry text before the JSON array, so parsing starts at
                        // the first '['. With no '[', substring(-1) throws
                        // StringIndexOutOfBoundsException, which the handler below reports as
                        // scenes not configured for remote access.
                        final JSONArray cenasClean = new JSONArray(cenarios.substring(cenarios.indexOf('[')));
                        for(int cenasCleanLoop = 0; cenasCleanLoop < cenasClean.length(); cenasCleanLoop++){
                            final String item = cenasClean.getString(cenasCleanLoop);
                            String gambiarraDeDeus = item;
                            // Access scenes are skipped unless the user is allowed to see them.
                            // Allowed ones are shown by their third dot-separated part, e.g.
                            // "acesso.x.Sala" becomes "Sala".
                            if(item.startsWith("acesso.") && !can_show_access_scenarios)
                                continue;
                            if(item.startsWith("acesso.") && can_show_access_scenarios)
                                gambiarraDeDeus = item.split("\\.")[2];

                            //Display Fake Names for scenes, if possible
                            if(item.startsWith("individual.")){
                                // This strips "individual." and the following dot-separated
                                // segment. Example: "individual.X.RELAY 2 CH 5 - ON" becomes
                                // "RELAY 2 CH 5 - ON". Replacing non-digits with spaces gives " 2
                                // 5 ", which splits into ["", "2", "5"], so index 2 selects
                                // channel 5 and key "rl5". The label becomes that nickname, a
                                // space, and "- ON", the text from the last '-'.
                                gambiarraDeDeus = gambiarraDeDeus.substring(gambiarraDeDeus.indexOf('.', "individual.".length())+1, gambiarraDeDeus.length());
                                if(apelidos != null){
                                    try{
                                        // A missing nickname key throws JSONException, which
                                        // leaves the label as the stripped name. After a
                                        // successful rename the label starts with the nickname, so
                                        // the later prefix checks normally stop matching.
                                        if(gambiarraDeDeus.startsWith("DIMMER"))
                                            gambiarraDeDeus = apelidos.getString("dm" + Integer.parseInt(gambiarraDeDeus.replaceAll("[^0-9]+", " ").split(" ")[2]))+" "+item.substring(item.lastIndexOf('-'));
                                        try{
                                            if(gambiarraDeDeus.startsWith("RELAY"))
                                                gambiarraDeDeus = apelidos.getString("rl" + Integer.parseInt(gambiarraDeDeus.replaceAll("[^0-9]+", " ").split(" ")[2]))+" "+item.substring(item.lastIndexOf('-'));
                                            if(gambiarraDeDeus.startsWith("MEGA"))
                                                gambiarraDeDeus = apelidos.getString("mg" + Integer.parseInt(gambiarraDeDeus.replaceAll("[^0-9]+", " ").split(" ")[2]))+" "+item.substring(item.lastIndexOf('-'));
                                            if(gambiarraDeDeus.startsWith("RGB"))
                                                gambiarraDeDeus = apelidos.getString("rg" + Integer.parseInt(gambiarraDeDeus.replaceAll("[^0-9]+", " ").split(" ")[2]))+" "+item.substring(item.lastIndexOf('-'));
                                            if(gambiarraDeDeus.startsWith("RGB")){
                                                final int canal = Integer.parseInt(gambiarraDeDeus.replaceAll("[^0-9]+", " ").split(" ")[2]);
                                                gambiarraDeDeus = apelidos.getString("rg" + canal) + " "+item.substring(item.lastIndexOf('-'));
                                            }
                                        }catch(JSONException | ArrayIndexOutOfBoundsException exc){
                                            Log.d("DEBUG", "There's no name for this channel");
                                        }
                                    }catch(JSONException exc){
                                        Log.d("DEBUG", "There's no name for this channel");
                                    }
                                }
                            }

                            // Effectively final copy of the label, needed by the Runnable below.
                            final String s = gambiarraDeDeus;
                            // The raw name and IP are appended on the worker thread in the same
                            // order that the labels are posted to the UI thread, which keeps the
                            // positions aligned.
                            sceneCommand.add(item);
                            getActivity().runOnUiThread(new Runnable(){
                                @Override
                                public void run(){
                                    scenesAdapter.add(s);
                                }
                            });
                            ipsArray.add(serverIp);
                        }
                        getActivity().runOnUiThread(new Runnable(){
                            @Override
                            public void run(){
                                // Runs once per server with the same adapter, so the list appears
                                // after the first server and grows as later servers are loaded.
                                scenesList.setAdapter(scenesAdapter);
                            }
                        });
                        Log.d("este", "Funcionou\n"+cenasClean);
                    }catch(final JSONException exc){
                        Log.e("CenarioFragment", "Não deu\n"+exc);
                    }catch(final StringIndexOutOfBoundsException exc){
                        Log.e("CenarioFragment", "Não deu\n"+exc);
                        ((ScreenConf) getActivity().getApplication()).showToast(getActivity(), "Cenários não configurados para acesso remoto");
                    }
                }
                // Dismissed once after the loop, including when a server failed to parse, so the
                // screen never stays blocked.
                dialog.dismiss();
            }
        };
        wait.start();

        // Every row gets two 15%-wide buttons, edit then delete; that order fixes the index values
        // used in onMenuItemClick. Example: a 1080 px wide screen gives 162 px buttons.
        SwipeMenuCreator creator = new SwipeMenuCreator(){
            @SuppressLint("NewApi")
            @Override
            public void create(final SwipeMenu menu){

                final Display display = getActivity().getWindowManager().getDefaultDisplay();
                Point size = new Point();

                // Display.getSize only exists from API 13 on; older devices throw
                // NoSuchMethodError, and the deprecated getters are used instead.
                try{
                    display.getSize(size);
                }catch(NoSuchMethodError err){
                    // fall back to the deprecated methods for screen-size
                    size.x = display.getWidth();
                    size.y = display.getHeight();
                }
                final int width = size.x;
                // create "edit" item
                SwipeMenuItem edit = new SwipeMenuItem(getActivity());
                // set item background
                edit.setBackground(new ColorDrawable(Color.rgb(0x00, 0xC5, 0)));
                // set item width
                edit.setWidth((int)(width*0.15));
                // set a icon
                edit.setIcon(R.drawable.ic_edit);
                // add to menu
                menu.addMenuItem(edit);

                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                // set item width
                deleteItem.setWidth((int)(width*0.15));
                // set a icon
                deleteItem.setIcon(R.drawable.ic_delete);
                // add to menu
                menu.addMenuItem(deleteItem);

            }
        };
        scenesList.setMenuCreator(creator);
        scenesList.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener(){
            @Override
            public boolean onMenuItemClick(final int position, SwipeMenu menu, int index){

                // Index 0 is edit: the scene file is fetched from the entry's own central and
                // loaded into that central's shared builder.
                switch(index){
                    case 0: //1st button was pressed, the EDIT button.
                        final String itemIp = ipsArray.get(position);

                        // Instantiate the RequestQueue.
                        RequestQueue queue = Volley.newRequestQueue(getActivity());
                        String url = null;

                        try{
                            // The display label is URL-encoded and ".cen" is appended. Example:
                            // "Sala Jantar" becomes "name=Sala+Jantar.cen", because URLEncoder
                            // turns spaces into '+'.
                            url = "http://" + itemIp + "/ws-cenas.php?name=" + URLEncoder.encode(scenesList.getItemAtPosition(position).toString(), "utf-8")+".cen";
                        }catch(UnsupportedEncodingException e){
                            e.printStackTrace();
                        }

                        // Request a string response from the provided URL.
                        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,new Response.Listener<String>() {
                            @Override
                            public void onResponse(final String response){
                                // Clearing first keeps commands from the previously edited scene
                                // from merging into this one; the parsed scene is then named and
                                // the editor opens.
                                SceneCommandUtility.getSharedInstance(itemIp).clear();
                                SceneCommandUtility.reverseEngineerSceneString(response, itemIp);
                                SceneCommandUtility.getSharedInstance(itemIp).setSceneName(scenesAdapter.getItem(position));
                                createNewScene(null);
                            }
                        }, new Response.ErrorListener(){
                            @Override
                            public void onErrorResponse(final VolleyError error){

                                // Any request failure shows a dialog naming the unreachable
                                // central's IP.
                                new AlertDialog.Builder(getActivity())
                                        .setTitle("Problema:")
                                        .setMessage("Não foi possível se conectar a central: " + itemIp + ". Certifique-se de que o dispositivo esteja na mesma rede que a central.")
                                        .setPositiveButton("Entendido", null)
                                        .create().show();

                                Log.e("este", "Não deu\n" + error.getLocalizedMessage());
                            }
                        });

                        // Add the request to the RequestQueue.
                        queue.add(stringRequest);
                    break;
                    // Index 1 is the delete button; this case performs no action.
                    case 1:
                    //2nd button was pressed, the DELETE button.
                    break;
                }
                return false;
            }
        });

    }

    /**
     * Opens NovoCenarioFragment in R.id.linear_fragment; buttonView is not used. The new-scene
     * button and the edit response both call it and differ only in what SceneCommandUtility holds
     * when it runs.
     */
    public void createNewScene(final View buttonView){
        FragmentReplacer.replace(getActivity().getSupportFragmentManager(), new NovoCenarioFragment(), R.id.linear_fragment);
    }

    public interface OnFragmentInteractionListener{
        void onFragmentInteraction(Uri uri);
    }

}
