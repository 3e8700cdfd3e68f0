/*
 * Builds the settings screen from a preference layout and gives each preference key its own click
 * action: open a dialog, send an update command, toggle vibration, log out, or reload the project
 * configuration. Reloading asks a central for its project list, shows LoadJSONScreenDialog, and
 * when the user confirms, fetches that project's JSON and writes it to the private file
 * screenconf.txt. readLocalScreenConf then parses the file into ScreenConf and HomeActivity
 * restarts. ScreenConf's addJson flag decides whether OKpressed replaces the file or appends a
 * newly added central. The new* fields carry the details from the IP dialog to that later
 * OKpressed call.
 */
package com.melbevel.msatoapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.util.Log;

import com.melbevel.init.R;
import com.melbevel.utils.DatabaseHandler;
import com.melbevel.utils.ExternalIpDialog;
import com.melbevel.utils.IpEntryDialog;
import com.melbevel.utils.QueryJSON;
import com.melbevel.utils.ScreenConf;
import com.melbevel.utils.UserFunctions;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as listener for two dialogs. LoadJSONScreenDialog calls OKpressed when it is opened by
 * addJSON or onLoginInfo, and IpEntryDialog calls onLoginInfo.
 */
public class OpcoesListFragment extends PreferenceFragmentCompat implements LoadJSONScreenDialog.JSONDialogListener, IpEntryDialog.IpEntryDialogListener {

    public static final String GENERAL_PREFS = "generalPrefs";
    public static final String VIBRATE_PREF = "vibratePref";
    public static final String DOWNLOAD_PREF = "DownloadPref";
    public static final int DOWNLOAD_SEMPRE = 0;
    public static final int DOWNLOAD_WIFI = 1;
    public static final int DOWNLOAD_NUNCA = 2;
    // Key of a preference to run as soon as the screen opens (the home screen's drawer rows)
    public static final String PREFERENCIA = "preferencia";

    ScreenConf sc;
    /**
     * One-based position of the central being loaded during the chained update in queryJSON; that
     * central's index in ScreenConf is this value minus one.
     */
    int contador_de_atualizacao;
    OpcoesActivity opcoesActivity;
    IpEntryDialog ip;
    /**
     * Written by onLoginInfo or addJSON before the project dialog opens, and read by OKpressed
     * only when addJson is true.
     */
    String newIp, newNome, newEmail, newUsuario, newID, newPsw;

    /**
     * The activity stored here is replaced in onCreate by getActivity(), so both paths end with
     * the same reference.
     */
    public static OpcoesListFragment newInstance(OpcoesActivity activity)
    {
        OpcoesListFragment fragment = new OpcoesListFragment();
        fragment.opcoesActivity=activity;
        return fragment;
    }



    /**
     * Left empty; the preferences are loaded in onCreate with addPreferencesFromResource instead.
     */
    @Override
    public void onCreatePreferences(Bundle bundle, String s) {

    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.layout.fragment_opcoeslist);

        // A fragment the system made again (rotation, restore) got no activity from newInstance
        opcoesActivity = (OpcoesActivity) getActivity();
        sc = (ScreenConf) opcoesActivity.getApplication();

        // Sets addJson to true, so that the OKpressed reached through onLoginInfo appends the new
        // central's project instead of overwriting the stored one.
        findPreference("outracentral").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                ip = IpEntryDialog.newInstance(OpcoesListFragment.this);
                ip.show(opcoesActivity.getSupportFragmentManager(),"Nothing");
                ip.setCancelable(true);
                sc.setAddJson(true);

                return true;
            }
        });

        // queryJSON uses its own anonymous listener, so clearing addJson here only makes any later
        // OKpressed on this fragment take the replace branch.
        findPreference("atualizarprojeto").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if(!sc.isDemonstrationMode()) {
                    queryJSON();
                    sc.setAddJson(false);
                }
                return true;
            }
        });

        findPreference("atualizarcentrais").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Sends the update command through ScreenConf to central index 0.
                sc.sendToMelbeVelSocketCentral("[UPDATE:EXECUTE]", 0, true);

                return true;
            }
        });

        // The external address that commands take when the central is not on the local network
        findPreference("ipexterno").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new ExternalIpDialog().show(opcoesActivity.getSupportFragmentManager(), "IpExterno");
                return true;
            }
        });

        findPreference("logout").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                logout();
                return true;
            }
        });

        CheckBoxPreference checkVibrar = (CheckBoxPreference) findPreference("vibrar");

        // The default of true matches the default ReceiverFragment uses when it reads the same
        // key, so vibration is on until the user turns it off.
        SharedPreferences settings = getActivity().getSharedPreferences(GENERAL_PREFS, 0);
        checkVibrar.setChecked(settings.getBoolean(VIBRATE_PREF, true));

        // The preference toggles itself before it notifies this listener, so isChecked already
        // gives the new state. commit writes it synchronously.
        checkVibrar.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                CheckBoxPreference cbp = (CheckBoxPreference) preference;
                boolean checked = cbp.isChecked();
                SharedPreferences.Editor spe = getActivity().getSharedPreferences(GENERAL_PREFS, 0).edit();
                spe.putBoolean(VIBRATE_PREF, checked);
                spe.commit();
                Log.d("DEBUG", "DS");
                return false;
            }
        });

        // The extra must be a key that exists in the preference layout; for any other key
        // findPreference returns null and this line throws.
        String preferencia = opcoesActivity.getIntent().getStringExtra(PREFERENCIA);
        if (preferencia != null)
            findPreference(preferencia).performClick();
    }

    String getBroadcastAddress() throws IOException {
        WifiManager wifi = (WifiManager) opcoesActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        return InetAddress.getByAddress(quads).toString().substring(1);
    }

    /**
     * Clears the logged-in flag and the stored user, then opens LoginActivity with NEW_TASK and
     * CLEAR_TOP and finishes this activity.
     */
    public void logout() {

        sc.setDmmLogged(false);

        UserFunctions.logoutUser(opcoesActivity.getApplicationContext());

        Intent login = new Intent(opcoesActivity.getApplicationContext(), LoginActivity.class);
        login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(login);
        opcoesActivity.finish();
    }

    /**
     * Each execute().get() blocks until the request finishes. The anonymous listener chains one
     * dialog per central. The first OK (counter 1) replaces screenconf.txt with central 0's
     * project, and each later OK appends the project of central counter-1. For example, with two
     * centrals: counter 1 writes central 0 and becomes 2, and since 2 is not above 2 the dialog
     * asks central 1. That OK appends central 1 and makes the counter 3, which ends the chain.
     */
    public void queryJSON() {
        try {
            QueryJSON qJSON = new QueryJSON("http://"+ sc.getServerip(0) +"/"+"ws-screenconf.php");

            String proj;
            proj = qJSON.execute().get();
            contador_de_atualizacao = 1;

            LoadJSONScreenDialog ldialog = LoadJSONScreenDialog.newInstance(new LoadJSONScreenDialog.JSONDialogListener() {
                @Override
                public void OKpressed(String proj) {
                    if(contador_de_atualizacao ==1) {
                    try {
                        Log.d("QUERYJSON", "Lendo arquivo screenconf do Servidor");
                        QueryJSON qJSON = new QueryJSON("http://"+ sc.getServerip(0) +"/"+"ws-getscreenconf.php?projnome=" + proj);
                        String scJSON = qJSON.execute().get();
                        // When the service answers "erro", the raw .proj file is fetched instead,
                        // and every "serverip" in it is replaced by the central's address.
                        if (scJSON.equals("erro")){
                            qJSON = new QueryJSON("http://"+ sc.getServerip(0) +"/"+"screenconf/" + proj + ".proj");
                            scJSON = qJSON.execute().get();


                            scJSON = scJSON.replace("serverip", sc.getServerip(0));
                        }
                        scJSON = ScreenConf.storedProject(scJSON, sc.getServerip(0));
                        FileOutputStream outputStream = null;

                        try {
                            outputStream = getActivity().openFileOutput("screenconf.txt", Context.MODE_PRIVATE);
                            outputStream.write(scJSON.getBytes());
                            outputStream.flush();
                            outputStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                        // This runs after the try block, so the counter moves on even when
                        // fetching or writing the first project failed.
                        contador_de_atualizacao++;
                }
                    else{
                        try {
                        QueryJSON qJSON = new QueryJSON("http://"+ sc.getServerip(contador_de_atualizacao-1) +"/"+"ws-getscreenconf.php?projnome=" + proj);
                            String scJSON = ScreenConf.storedProject(qJSON.execute().get(), sc.getServerip(contador_de_atualizacao-1));
                                // A failure anywhere in this branch leaves the counter unchanged,
                                // so the next dialog asks again for the same central.
                                FileInputStream inputStream = getActivity().openFileInput("screenconf.txt");


                            // The stored bytes are read before openFileOutput in MODE_PRIVATE
                            // truncates the same file.
                            byte[] buffer = new byte[inputStream.available()];
                                inputStream.read(buffer);




                                // Merge into the stored object: its closing brace becomes a comma, the new object's opening brace is dropped
                                FileOutputStream outputStream = getActivity().openFileOutput("screenconf.txt", Context.MODE_PRIVATE);
                                // Example: stored {"a":1} (7 bytes) plus new {"b":2} (7 bytes)
                                // gives 13 bytes. Six stored bytes come first, then a comma at
                                // index 6, then six new bytes from index 7, producing
                                // {"a":1,"b":2}. Both texts must end and start with their braces.
                                byte[] buf = new byte[buffer.length+scJSON.getBytes().length-1];
                                System.arraycopy(buffer, 0, buf, 0, buffer.length-1);
                                buf[buffer.length-1]=',';
                                System.arraycopy(scJSON.getBytes(), 1, buf, buffer.length, scJSON.getBytes().length-1);


                                outputStream.write(buf);
                            outputStream.flush();
                            outputStream.close();

                            inputStream.close();

                            contador_de_atualizacao++;
                        }
                        catch(Exception e){

                        }
                }
                    // The chain ends once every central up to sc.getCentrais() has been handled;
                    // the merged file is loaded and HomeActivity restarts.
                    if(contador_de_atualizacao>sc.getCentrais()){
                        readLocalScreenConf();
                        Intent i = new Intent(getActivity().getApplicationContext(), HomeActivity.class);
                        getActivity().finish();
                        startActivity(i);
                    }
                    else{
                        try {
                            QueryJSON qJSON = new QueryJSON("http://" + sc.getServerip(contador_de_atualizacao-1) + "/" + "ws-screenconf.php");
                            String nextProj;
                            nextProj = qJSON.execute().get();


                            // Passing this reuses the same anonymous listener, so the counter
                            // keeps its place for the next central.
                            LoadJSONScreenDialog ldialog = LoadJSONScreenDialog.newInstance(this,nextProj);
                            ldialog.show(getActivity().getSupportFragmentManager(),"Hello");
                            ldialog.setCancelable(true);
                        }
                        catch (Exception e){

                        }
                    }
            }},proj);
            ldialog.show(getActivity().getSupportFragmentManager(),"Hello");
            ldialog.setCancelable(true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The whole file must hold one JSON object. If parsing fails, the error is only printed and
     * ScreenConf keeps its previous data. The local sc refers to the same application object as
     * the field.
     */
    public void readLocalScreenConf() {
        try {
            FileInputStream inputStream = getActivity().openFileInput("screenconf.txt");

            byte[] buffer = new byte[inputStream.available()];
            while (inputStream.read(buffer) > 0) ;

            String json = new String(buffer);
            inputStream.close();

            JSONObject jObj = new JSONObject(json);
            ScreenConf sc = (ScreenConf) getActivity().getApplication();

            sc.setData(jObj);

        } catch (JSONException jex) {
            jex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like onLoginInfo but takes no separate user value, so newUsuario keeps whatever it
     * held before.
     */
    public void addJSON(String serverip, String nome, String email, String projeto, String usuario, String senha){
        try {
            QueryJSON qJSON = new QueryJSON("http://"+ serverip +"/"+"ws-screenconf.php");

            String proj;
            proj = qJSON.execute().get();
            newIp=serverip;
            newNome=nome;
            newEmail=email;
            newID=usuario;
            newPsw=senha;


            LoadJSONScreenDialog ldialog = LoadJSONScreenDialog.newInstance(this,proj);
            ldialog.show(getActivity().getSupportFragmentManager(),"Hello");
            ldialog.setCancelable(true);

        } catch (Exception e) {
            Log.d("DEBUG","Error");
            e.printStackTrace();
        }
    }

    /**
     * With addJson true, the chosen project of the new central is added to the user database and
     * the central settings, then appended to screenconf.txt using the same byte merge as in
     * queryJSON. Otherwise, central 0's project replaces the file. Both branches reload the file
     * and restart HomeActivity.
     */
    @Override
    public void OKpressed(String proj) {
        if(sc.isAddJson()==true){
            try {
                QueryJSON qJSON = new QueryJSON("http://"+ newIp +"/"+"ws-getscreenconf.php?projnome=" + proj);
                String scJSON = qJSON.execute().get();
                if (scJSON.equals("erro")){
                    qJSON = new QueryJSON("http://"+ newIp +"/"+"screenconf/" + proj + ".proj");
                    scJSON = qJSON.execute().get();


                    scJSON = scJSON.replace("serverip", newIp);
                }

                DatabaseHandler db = new DatabaseHandler(getActivity().getApplicationContext());
                JSONObject project = new JSONObject(scJSON);
                // The project JSON must contain an object keyed by the new address. If it does
                // not, getJSONObject throws before the user is added or any file is written. The
                // display name falls back to the address when "nome" is absent.
                db.addUser(newNome, newEmail, newUsuario, newID, "", newPsw, newIp, project.getJSONObject(newIp).optString("nome", newIp));
                sc.storeCentralSettings(getActivity(), project, newIp);
                sc.setCentrais(-1);
                scJSON = ScreenConf.storedProject(scJSON, newIp);

                FileInputStream inputStream = getActivity().openFileInput("screenconf.txt");

                // The stored bytes are read before the output stream below truncates the file.
                byte[] buffer = new byte[inputStream.available()];
                inputStream.read(buffer);

                // Merge into the stored object: its closing brace becomes a comma, the new object's opening brace is dropped
                FileOutputStream outputStream = getActivity().openFileOutput("screenconf.txt", Context.MODE_PRIVATE);
                byte[] buf = new byte[buffer.length+scJSON.getBytes().length-1];
                System.arraycopy(buffer, 0, buf, 0, buffer.length-1);
                buf[buffer.length-1]=',';
                System.arraycopy(scJSON.getBytes(), 1, buf, buffer.length, scJSON.getBytes().length-1);


                outputStream.write(buf);
                outputStream.flush();
                outputStream.close();

                inputStream.close();
                readLocalScreenConf();

                Intent i = new Intent(getActivity().getApplicationContext(), HomeActivity.class);
                getActivity().finish();
                startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else{
            try {
                Log.d("QUERYJSON", "Lendo arquivo screenconf do Servidor");
                QueryJSON qJSON = new QueryJSON("http://"+ sc.getServerip(0) +"/"+"ws-getscreenconf.php?projnome=" + proj);
                String scJSON = qJSON.execute().get();
                if (scJSON.equals("erro")){
                    qJSON = new QueryJSON("http://"+ sc.getServerip(0) +"/"+"screenconf/" + proj + ".proj");
                    scJSON = qJSON.execute().get();


                    scJSON = scJSON.replace("serverip", sc.getServerip(0));
                }
                scJSON = ScreenConf.storedProject(scJSON, sc.getServerip(0));
                // This is the replace path: the file ends up holding only central 0's project,
                // whatever earlier appends had added.
                FileOutputStream outputStream = getActivity().openFileOutput("screenconf.txt", Context.MODE_PRIVATE);
                outputStream.write(scJSON.getBytes());
                outputStream.flush();
                outputStream.close();

                readLocalScreenConf();

                Intent i = new Intent(getActivity().getApplicationContext(), HomeActivity.class);
                getActivity().finish();
                startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called by IpEntryDialog with the new central's details. It asks that address for its project
     * list and stores the details for OKpressed, which this fragment receives as the dialog's
     * listener.
     */
    @Override
    public void onLoginInfo(String endereco, String nome, String email, String usuario, String id, String psw) {
        try {
            QueryJSON qJSON = new QueryJSON("http://"+ endereco +"/"+"ws-screenconf.php");

            String proj;
            proj = qJSON.execute().get();
            newIp=endereco;
            newNome=nome;
            newEmail=email;
            newUsuario=usuario;
            newID=id;
            newPsw=psw;


            LoadJSONScreenDialog ldialog = LoadJSONScreenDialog.newInstance(this,proj);
            ldialog.show(getActivity().getSupportFragmentManager(),"Hello");
            ldialog.setCancelable(true);

        } catch (Exception e) {
            Log.d("DEBUG","Error");
            e.printStackTrace();
        }
    }


}
