/*
 * Shows the saved location entries as one swipeable list, lets the user add, open or delete them,
 * and keeps them in the private file Location.txt. The file holds one JSON object whose keys are
 * central IPs and whose values are arrays of entries. onCreateView reads it into allInputs through
 * loadInputs and flattens the arrays, in central order, into entradas for the adapter. Item clicks
 * and swipe deletes map a list position back to a central and an index inside its array by
 * subtracting running array lengths. Adding and editing hand an entry and the central's scenario
 * list to EditLocationFragment; a delete rewrites the file, removes the matching geofence and
 * reloads the fragment.
 */
package com.melbevel.msatoapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;
import com.melbevel.init.EditLocationFragment;
import com.melbevel.init.R;
import com.melbevel.utils.DatabaseHandler;
import com.melbevel.utils.QueryJSON;
import com.melbevel.utils.ScreenConf;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationFragment extends Fragment implements AdapterView.OnItemClickListener, ResultCallback<Status>
{
    /**
     * Held statically, so each new instance overwrites them and the handlers act on the views of
     * the most recently created fragment.
     */
    static Button btAddAgend;
    static SwipeMenuListView lista;
    /**
     * Parsed contents of Location.txt, keyed by central IP; stays null when the file is empty or
     * not valid JSON.
     */
    JSONObject allInputs;
    Activity cont;
    ProgressDialog dialog;
    /**
     * Entries of all centrals concatenated in central order; list positions index into this list.
     */
    ArrayList<JSONObject> entradas;
    String justToGetRemoteSchedule;
    LinearLayout rootLayout;
    SimpleCursorAdapter mAdapter;
    ScreenConf screenConf;
    JSONObject inputsCache = null;

    /**
     * Returns the scenario names for a central as JSON array text. Outside demonstration mode it
     * first asks the central's ws-cenarios.php, waiting on get() for the answer. A null answer is
     * turned into an exception so it takes the same fallback as a network failure, which reads the
     * cenarios array of the central's Schedule object from Parse. Demonstration mode and a Parse
     * error both yield the same fixed five-name list.
     */
    public String getCenarios(String theCentral) {
        String retorno = "";
        if (!screenConf.isDemonstrationMode()) {
            try {
                retorno = new QueryJSON("http://" + theCentral + "/ws-cenarios.php").execute().get();
                if (retorno == null)
                    throw(new Exception());
            }
            catch (Exception e) {
                ParseQuery<ParseObject> query = ParseQuery.getQuery("Schedule");
                try {
                    // The Schedule object id comes from the user details stored locally for this
                    // central's number.
                    String agenda = new DatabaseHandler(getActivity()).getUserDetails(((ScreenConf) getActivity().getApplication()).getCentralNumber(theCentral)).get("schedule_id");
                    Log.d("DEBUG", "" + agenda);
                    try {
                        retorno = query.get(agenda).getJSONArray("cenarios").toString();
                    }
                    catch(NullPointerException e1) {
                        // A Schedule object without a cenarios array makes toString throw
                        // NullPointerException, which falls back to the fixed list.
                        retorno = "[\"Cinema\",\"Jantar\",\"Festa\",\"Inicio Trabalho\",\"Fim Trabalho\"]";
                    }
                } catch (ParseException e1) {
                    // A failed Parse query ends in the fixed scenario list too.
                    e1.printStackTrace();
                    retorno = "[\"Cinema\",\"Jantar\",\"Festa\",\"Inicio Trabalho\",\"Fim Trabalho\"]";
                }
            }
        } else
            retorno = "[\"Cinema\",\"Jantar\",\"Festa\",\"Inicio Trabalho\",\"Fim Trabalho\"]";
        return retorno;
    }

    /**
     * Reads Location.txt whole into allInputs. A missing file is first created empty and reopened,
     * so a first run has a file to read. An empty file then fails JSON parsing and allInputs keeps
     * its previous value, which is null on a fresh fragment. The content is taken in one read of
     * available() bytes and parsed as a single JSON object.
     */
    private void loadInputs() {
        FileInputStream fis = null;
        try {
            fis = getActivity().openFileInput("Location.txt");
        } catch (FileNotFoundException e) {
            try {
                getActivity().openFileOutput("Location.txt", Context.MODE_PRIVATE).close();
                fis = getActivity().openFileInput("Location.txt");
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            String saida = new String(buffer);
            allInputs = new JSONObject(saida);
            Log.d("DEBUG",saida);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Built fresh on every view creation and filled below after loadInputs, so a recreated
        // fragment shows the file as last written.
        entradas = new ArrayList();

        loadInputs();

        cont = getActivity();
        screenConf = (ScreenConf) getActivity().getApplication();
        rootLayout = (LinearLayout) inflater.inflate(R.layout.location_fragment, container, false);
        lista = (SwipeMenuListView) rootLayout.findViewById(R.id.location_layout);
        btAddAgend = (Button) rootLayout.findViewById(R.id.add_location_button);
        btAddAgend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ips and nomes are parallel arrays indexed by central number, so the chosen row's
                // index picks the matching IP.
                final CharSequence ips[] = new CharSequence[screenConf.getCentrais()];
                CharSequence nomes[] = new CharSequence[screenConf.getCentrais()];
                for (int i = 0; i< screenConf.getCentrais();i++) {
                    ips[i] = screenConf.getServerip(i);
                    nomes[i] = screenConf.getServerNome(i);
                }
                AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                builder1.setTitle("Selecione a Central onde o Agendamento ser\u00e1 Salvo");
                // -1 leaves no row preselected; choosing a row both closes the dialog and opens
                // the editor.
                builder1.setSingleChoiceItems(nomes, -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        String selectedCentral = (String) ips[item];
                        Log.d("selectedCentral", selectedCentral+" "+item);
                        dialog.dismiss();
                        // cria objeto padr\u00e3o do agendamento
                        JSONObject bf = new JSONObject();
                        try {
                            // In org.json putting a null value removes the key, so the new entry
                            // carries only days, active, notify and IP. The value 127 sets all
                            // seven day bits, selecting every day.
                            bf.put("location_inicio", null);
                            bf.put("location_fim", null);
                            bf.put("location_diasDaSemana", 127);
                            bf.put("location_nome", null);
                            bf.put("location_cenarios", null);
                            bf.put("location_ativo", true);
                            bf.put("location_notificar", false);
                            bf.put("location_ip", selectedCentral);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        FragmentManager supportFragmentManager = getActivity().getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
                        // No position is passed here, unlike the item-click call, which passes the
                        // entry's index within its central's array.
                        Fragment newFragment = EditLocationFragment.newInstance(bf.toString(), getCenarios(selectedCentral));
                        // The editor container is shown and the list and add button are hidden
                        // before the editor is placed into that container.
                        cont.findViewById(R.id.location__linearlayout).setVisibility(View.VISIBLE);
                        cont.findViewById(R.id.location_layout).setVisibility(View.GONE);
                        btAddAgend.setVisibility(View.GONE);
                        fragmentTransaction.replace(R.id.location__linearlayout, newFragment);
                        fragmentTransaction.commit();
                    }
                });
                AlertDialog alert11 = builder1.create();
                alert11.show();

            }
        });
        // Each row gets one red delete item whose width is 15% of the display width, e.g. 162 px
        // on a 1080 px wide screen.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @SuppressLint("NewApi")
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        cont);
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));

                Display display = cont.getWindowManager().getDefaultDisplay();
                Point size = new Point();
                // getSize is missing on older platforms; the NoSuchMethodError fallback reads
                // width and height directly.
                try
                {
                    display.getSize(size);
                }
                catch (NoSuchMethodError e)
                {
                    size.x = display.getWidth();  // deprecated
                    size.y = display.getHeight();  // deprecated
                }

                deleteItem.setWidth((int)(size.x*0.15));
                // set a icon
                deleteItem.setIcon(R.drawable.ic_delete);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
        lista.setMenuCreator(creator);
        // Deletes the swiped entry. It finds the entry's central and rebuilds that central's array
        // without it, then writes the whole object back to Location.txt and removes the geofence
        // named after the entry. Finally it replaces this fragment with a new one so the list
        // reloads from the file.
        lista.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                ArrayList<JSONArray> itemCenter = new ArrayList<JSONArray>();
                int indexCentral = -1;
                try {
                    int offset = 0;
                    // central that holds the swiped item
                    int central;
                    // Walks centrals in the same order the list was flattened; offset counts
                    // entries of earlier centrals. For example, with 3 entries in central 0 and 2
                    // in central 1, position 4 fails 4 < 3 and offset becomes 3. Then 4 < 5 holds
                    // at central 1, giving indexCentral 1, and central keeps the index where the
                    // loop broke.
                    for(central=0; central<screenConf.getCentrais();central++) {
                        try {
                            itemCenter.add(allInputs.getJSONArray(screenConf.getServerip(central)));
                            if (position < itemCenter.get(central).length() + offset) {
                                indexCentral = position-offset;
                                break;
                            }
                            offset += itemCenter.get(central).length();
                        }
                        catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                        catch (JSONException e) {
                            // a central without locations keeps its place in itemCenter
                            itemCenter.add(null);
                            e.printStackTrace();
                        }
                    }
                    JSONArray nova = new JSONArray();
                    JSONArray pivo = allInputs.getJSONArray(screenConf.getServerip(central));
                    String name="";
                    // Copies every other entry into the new array and keeps the removed entry's
                    // location_nome as the geofence id.
                    for(int i = 0; i<pivo.length();i++) {
                        if (i!=indexCentral) {
                            nova.put(pivo.get(i));
                        } else {
                            name = pivo.getJSONObject(i).getString("location_nome");
                        }
                    }
                    // The rebuilt array replaces the old one under the same IP key before the
                    // whole object is saved.
                    allInputs.put(screenConf.getServerip(central), nova);
                    FileOutputStream fos;
                    try {
                        fos = getActivity().openFileOutput("Location.txt", Context.MODE_PRIVATE);
                        fos.write(allInputs.toString().getBytes());
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    ArrayList<String> idz = new ArrayList<String>();
                    idz.add(name);
                    // Removes the geofence registered under the deleted entry's name. The result
                    // only reaches onResult for logging. As on save, a disconnected client is skipped.
                    if (screenConf.googleApiClient.isConnected())
                    LocationServices.GeofencingApi.removeGeofences(
                            screenConf.googleApiClient, idz).setResultCallback(LocationFragment.this);
                    FragmentManager supportFragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
                    // A fresh instance rereads Location.txt, so the list shows the state just
                    // saved.
                    Fragment newFragment = new LocationFragment();
                    fragmentTransaction.replace(R.id.linear_fragment, newFragment);
                    fragmentTransaction.commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });


        lista.setOnItemClickListener(this);
        // Flattens each central's array in central index order. A central with no key is skipped,
        // and so is every central when allInputs is null, which leaves an empty list when the file
        // holds no valid JSON.
        for(int i=0; i<screenConf.getCentrais();i++) {
            try {
                JSONArray pivo = allInputs.getJSONArray(screenConf.getServerip(i));
                for (int j = 0; j < pivo.length(); j++) {
                    entradas.add(pivo.getJSONObject(j));
                }
            }
            catch (NullPointerException e) {}
            catch (JSONException e) {}
        }

        // The adapter gets allInputs too, so toggling an entry can rewrite the whole file.
        final LocationItemManager adapter = new LocationItemManager(getActivity(), entradas,allInputs);
        lista.setAdapter(adapter);
        return rootLayout;
    }

    /**
     * Opens the tapped entry in the editor, mapping the position to a central as the delete
     * handler does. Each central checked adds one element to itemCenter, so the last element is
     * the array of the central where the loop stopped, and size()-1 is that central's index.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        ArrayList<JSONArray> itemCenter = new ArrayList<JSONArray>();
        int indexCentral = -1;
        try {
            int offset = 0;
            for(int i=0; i<screenConf.getCentrais();i++) {
                try {
                    itemCenter.add(allInputs.getJSONArray(screenConf.getServerip(i)));
                    if (position < itemCenter.get(i).length() + offset) {
                        indexCentral = position-offset;
                        break;
                    }
                    offset += itemCenter.get(i).length();
                }
                catch (NullPointerException e) {
                    e.printStackTrace();
                }
                catch (JSONException e) {
                    itemCenter.add(null);
                    e.printStackTrace();
                }
            }
            FragmentManager supportFragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
            // The editor receives the entry JSON, that central's scenarios and the index inside
            // its array.
            Fragment newFragment = EditLocationFragment.newInstance(itemCenter.get(itemCenter.size()-1).getJSONObject(indexCentral).toString(), getCenarios(screenConf.getServerip(itemCenter.size()-1)), indexCentral);
            cont.findViewById(R.id.location__linearlayout).setVisibility(View.VISIBLE);
            cont.findViewById(R.id.location_layout).setVisibility(View.GONE);
            btAddAgend.setVisibility(View.GONE);
            fragmentTransaction.replace(R.id.location__linearlayout, newFragment);
            fragmentTransaction.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the result of the geofence removal requested on delete and only logs it.
     */
    @Override
    public void onResult(Status status) {
        Log.d("DEBUG", status.toString());
    }
}
