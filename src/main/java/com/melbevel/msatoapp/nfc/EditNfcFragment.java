/*
 * Form that links an NFC tag id to scenes gathered from every known central. onCreateView shows a
 * blocking progress dialog and starts loadNfcForm. Its background thread merges the scene arrays
 * of all central ips into one JSON array, records which ip supplied each entry, wires the buttons
 * and then dismisses the dialog. The picker dialog fills cenariosSelecionados through onClick. The
 * save button groups the chosen scenes by central and stores one database row per central under
 * the tag id given to newInstance, then returns to NfcFragment.
 */
package com.melbevel.msatoapp.nfc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.melbevel.init.R;
import com.melbevel.utils.DatabaseHandler;
import com.melbevel.utils.ScreenConf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class EditNfcFragment extends Fragment implements DialogInterface.OnClickListener{


    Button alterar;
    TextView spin;
    /**
     * Merged scene names from all centrals; its indexes match cenariosSelecionados and
     * cenariosCentral.
     */
    JSONArray cenarios;
    /**
     * Checked state per scene, created all false once cenarios is built and updated only when the
     * picker's Ok button is pressed.
     */
    boolean [] cenariosSelecionados;
    ScreenConf sc;
    ProgressDialog dialog;
    private static final String NFCTAG = "NFCTAG";
    private TextView novaTagNome;
    ScrollView ll;
    /**
     * Central ip per scene, appended in the same order as the scenes, so entry i names the central
     * that supplied scene i.
     */
    private ArrayList<String> cenariosCentral = new ArrayList<String>();
    String[] ips;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Cannot be cancelled, and stays up until the loader thread reaches its end, also after a
        // JSONException.
        dialog = ProgressDialog.show(getActivity(), "Por Favor Aguarde ...", "Carregando aplicativo ...", true);
        dialog.setCancelable(false);
        dialog.setIcon(R.drawable.logomsato);
        sc = (ScreenConf) getActivity().getApplication();

        ll = (ScrollView) inflater.inflate(R.layout.novo_nfc_fragment, container, false);
        novaTagNome = (TextView)ll.findViewById(R.id.nome_edit_text);
        alterar = (Button) ll.findViewById(R.id.alterar);
        // Passing this makes the fragment's own onClick the picker's Ok handler.
        loadNfcForm(this);
        return ll;
    }

    private void loadNfcForm(final DialogInterface.OnClickListener dialogPositiveButton) {

        new Thread( new Runnable() {
            public void run() {

                try {
                    // The first server ip seeds the merged list, so getServersip must return at
                    // least one entry.
                    ips = sc.getServersip();
                    Log.d("NFC", ips[0]);
                    String temp = sc.getCenarios(ips[0], getActivity());
                    String r = null;
                    Log.d("NFC", "loadNfcForm => temp:" + temp);
                    // Each central replies with a JSON array string. "[]" means the central has
                    // no scenes, and it then adds nothing to temp or cenariosCentral.
                    if (!temp.equals("[]")) {
                        fillCenariosCentralArray(temp, ips[0]);
                    }
                    for (int i = 1; i < ips.length; i++) {
                        r = sc.getCenarios(ips[i], getActivity());
                        Log.d("NFC", "loadNfcForm => r:" + r);
                        if (r.equals("[]"))
                            continue;
                        if (temp.equals("[]")) {
                            temp = r;
                        } else {
                            // Splices two JSON array strings by dropping temp's closing bracket
                            // and r's opening one, e.g. ["a","b"] and ["c"] become ["a","b","c"].
                            temp = temp.substring(0, temp.length() - 1) + "," + r.substring(1, r.length());
                        }
                        Log.d("NFC", "loadNfcForm => temp:" + temp);
                        // Called only for non-empty replies, which keeps cenariosCentral in step
                        // with the scenes just appended to temp.
                        fillCenariosCentralArray(r, ips[i]);

                    }

                    // Parsing runs once after every central has answered. A parse failure leaves
                    // cenarios unset and skips all the button wiring below.
                    cenarios = new JSONArray(temp);
                    cenariosSelecionados = new boolean[cenarios.length()];

                    alterar.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View arg0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            String[] cenariosString = new String[cenarios.length()];
                            for (int i = 0; i < cenariosString.length; i++) {
                                String cenario = cenarios.optString(i);
                                // Scenes prefixed individual. lose that prefix and the next
                                // dot-separated segment: individual.sala.luz finds its dot at
                                // index 15 and shows luz. With no second dot, indexOf gives -1 and
                                // the whole name is kept.
                                if (cenario.startsWith("individual.") == true) {
                                    cenariosString[i] = cenario.substring(cenario.indexOf('.', "individual.".length()) + 1, cenario.length());
                                } else {
                                    cenariosString[i] = cenario;
                                }

                            }

                            CenariosMultiChoiceAdapter adapter = new CenariosMultiChoiceAdapter();

                            // Passing cenariosSelecionados restores the earlier checks each time
                            // the picker reopens.
                            builder.setTitle("Cenários")
                                    .setMultiChoiceItems(cenariosString, cenariosSelecionados, null)
                                    .setPositiveButton("Ok", dialogPositiveButton) //here we pass the reference to the original onClickListener
                                    .setNegativeButton("Cancel", null);


                            AlertDialog dialog = builder.create();
                            // The list adapter is replaced with CenariosMultiChoiceAdapter, which
                            // picks the row layout for each scene.
                            dialog.getListView().setAdapter(adapter);
                            dialog.show();

                        }
                    });
                    spin = (TextView) ll.findViewById(R.id.cenario_spinner);
                    Button btnSalvar = (Button) ll.findViewById(R.id.salvarNfc);
                    Button btnFechar = (Button) ll.findViewById(R.id.fecharNfc);

                    btnSalvar.setOnClickListener(new ButtonListener());
                    btnFechar.setOnClickListener(new ButtonListener());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        }).start();
    }

    // Adds the central ip once for each scene in the list (counted by its commas)
    private void fillCenariosCentralArray(String temp, String ip) {

        int index = 0;

        // For ["a","b","c"], the two commas add the ip twice inside the loop, and the final -1
        // adds it once more, giving three entries; a one-scene array adds it once.
        while (true) {
            index = temp.indexOf(",", index);
            if (index == -1) {
                cenariosCentral.add(ip);
                break;
            }
            // Stepping past the found comma keeps the next search from matching the same comma
            // again.
            index = index + ",".length();
            cenariosCentral.add(ip);
        }


    }

    /**
     * Builds the picker rows over cenarios, choosing a layout by comparing each scene's central
     * with the previous row's.
     */
    class CenariosMultiChoiceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return cenarios.length();
        }

        @Override
        public Object getItem( int position ) {
            return cenarios.optString( position );
        }

        @Override
        public long getItemId( int position ) {
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {

            Log.d("NFC", "CenarioMultiChoice -> Criando Linhas ");
            LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A scene from the same central as the row above gets the standard multiple-choice
            // row. Position 0 and the first scene of each new central use the
            // onecenariocompactitem layout.
            if(position > 0 && cenariosCentral.get(position).equals(cenariosCentral.get(position-1))){
                v = li.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
            }else {
                v = li.inflate(R.layout.onecenariocompactitem, parent, false);
            }

            return v;
        }

    }



    /**
     * Serves both the save and close buttons, chosen by view id. Each ends by showing a fresh
     * NfcFragment in linear_fragment, unless saving returns early.
     */
    public class ButtonListener implements View.OnClickListener {
        public void onClick(View v) {

            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            NfcFragment nfcFragment = new NfcFragment();

            switch (v.getId()) {
                case R.id.salvarNfc:

                    // Demonstration mode stops the save before anything is written.
                    if (sc.isDemonstrationMode()) {
                        Toast.makeText(getActivity(), "Não é possivel salvar em modo de demonstração", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    int cenariosAtivos = 0;

                    HashMap <String, String> nfcCenarios = new HashMap <String, String>();

                    // Groups the selected scenes by central, separated by ';'
                    for (int i = 0; i < cenariosSelecionados.length; i++) {
                        if (cenariosSelecionados[i]) {

                            // Example: scenes 0 and 2 picked from central A and scene 1 from B
                            // give A mapped to "s0;s2" and B to "s1". A central's first scene
                            // starts a fresh string with no separator.
                            String cenario = nfcCenarios.get(cenariosCentral.get(i));
                            if(cenario == null){
                                cenario = "";
                            }else{
                                cenario += ";";
                            }
                            nfcCenarios.put(cenariosCentral.get(i), cenario+cenarios.optString(i));
                        }
                    }

                    cenariosAtivos = 0;

                    for (Map.Entry<String, String> entry : nfcCenarios.entrySet()) {
                        DatabaseHandler db = new DatabaseHandler(getActivity().getApplicationContext());
                        // Writes one row per central: the tag id from the arguments, the central
                        // ip, its joined scenes and the typed name. As a result, cenariosAtivos
                        // counts centrals, not scenes.
                        db.addNfc(getArguments().getString(NFCTAG),entry.getKey(),entry.getValue(),null, ""+novaTagNome.getText());
                        cenariosAtivos++;


                    }


                    // Zero rows written means nothing was selected, so the form stays open for
                    // another try.
                    if (cenariosAtivos > 0) {
                        Toast.makeText(getActivity(), "Tag MELBEVEL cadastrada com sucesso.", Toast.LENGTH_SHORT).show();
                        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Hides the soft keyboard opened by the name field before leaving the
                        // form.
                        mgr.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    } else {
                        Toast.makeText(getActivity(), "Por favor escolha pelo menos um cenario para finalizar o cadastro.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    transaction.replace(R.id.linear_fragment, nfcFragment);
                    transaction.commit();
                    break;
                case R.id.fecharNfc:
                    transaction.replace(R.id.linear_fragment, nfcFragment);
                    transaction.commit();

                    break;
            }
        }
    }

    /**
     * Copies the picker's checked positions into cenariosSelecionados and summarizes them in spin.
     * cenarioSelecionado ends as the last checked name and is shown only when exactly one scene is
     * checked; with more, only the count appears.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        //DialogInterface dialog: Which dialog called the method.
        //int which: The corresponding button; in this case, OK was pressed.
        AlertDialog alert = (AlertDialog) dialog;
        SparseBooleanArray sba = alert.getListView().getCheckedItemPositions();
        int cont = 0;
        String cenarioSelecionado = "";
        for (int i = 0; i < cenariosSelecionados.length; i++) {
            cenariosSelecionados[i] = sba.get(i);
            if (cenariosSelecionados[i]) {
                cont++;
                try {
                    cenarioSelecionado = cenarios.getString(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (cont == 0) {
            spin.setText("Selecione o cenário");
        }
        if (cont == 1) {
            spin.setText("Cenário " + cenarioSelecionado + " Selecionado");
        }
        if (cont > 1) {
            spin.setText(cont + " Cenários Selecionados");
        }

    }

    /**
     * The tag id travels in the fragment arguments so it survives recreation and is read back when
     * saving.
     */
    public static EditNfcFragment newInstance(String tagId){
        EditNfcFragment f = new EditNfcFragment();
        Bundle args = new Bundle();
        args.putString(NFCTAG, tagId);
        f.setArguments(args);
        return f;
    }
}
