/*
 * Keeps the app-wide state for one or more home-automation centrals. That state is central IPs
 * cached from DatabaseHandler rows, the project JSON kept in screenconf.txt, device status arrays
 * and one SocketManager per central. Scenario and nickname lists come from the central's local web
 * service and, when it does not answer, from the external address, a cloud JSON file or a Parse
 * Schedule object, chosen by the row's cloud_disabled value. Commands go through
 * sendToMelbeVelSocketCentral, which tries the local socket, then a remote socket, Firebase or
 * SendRemote. Global ambient indices are split into a central and a local index by
 * getCentralNumber(int), which needs data and the IP cache filled. onCreate links SocketManager to
 * this object and starts Firebase and Parse.
 */
package com.melbevel.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.FirebaseDatabase;
import com.melbevel.init.R;
import com.melbevel.msatoapp.HomeActivity;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenConf extends Application {

	/**
	 * Default port 5000, read and written in this class only through getPort and setPort.
	 */
	private Integer port = 5000;
	/**
	 * Project JSON keyed by central IP, each value an array of ambient objects holding "nome",
	 * "configs" and "cenarios". getData loads it from screenconf.txt on first use, but several
	 * methods read this field directly, so it must already be loaded before they run.
	 */
	private JSONObject data = null;
	/**
	 * Central IPs by central index, filled one slot at a time from the database by getServerip.
	 * With 10 slots, central indices run 0 to 9.
	 */
	private String serverip[] ;
	/**
	 * Each of these three maps holds, per central index, a map of channel to value;
	 * initializeStates creates the inner maps.
	 */
	public Map<Integer, Map<Integer, Integer>> dimmerStatusMap;
	public Map<Integer, Map<Integer, Integer>> megaStatusMap;
	public Map<Integer, Map<Integer, Integer>> relayStatusMap;
	/**
	 * Status arrays whose first index is the central number; they stay null until initializeStates
	 * sizes them.
	 */
	public int relezaoStatus[][] ;
	public int rgbStatus[][][] ;
	public boolean doorStatus[][] ;
	public boolean presenceStatus[][] ;
	public float tempStatus[][] ;
	public int[][] microRStatus;
	public int[][] LumiStatus;


	/**
	 * Remote address cached by getExternalIp, which loads it from externalIp.txt while it is null.
	 */
	String externalAcess;
	public static final boolean isTouchPadVersion = false;
	private String tag = "AcmeApp";
	public Context context ;
	public ArrayList<IluminationChangeListener> iluminationListeners;
	boolean socketOffline = false;
	private boolean demonstrationMode; 
	private boolean dmmLogged;
	private  boolean addJson;
	public GoogleApiClient googleApiClient;
 
	/**
	 * Activity given through setActivity. showToast and the cloud send paths use it, and some of
	 * them cast it to HomeActivity, so it must be set before a command can fall back to the cloud.
	 */
	Activity ac;
	/**
	 * Sets centrais to -1 so that the first getCentrais call reads the row count from the
	 * database. The IP cache and the socket array get 10 slots each, one per possible central.
	 */
	public ScreenConf() {
		dimmerStatusMap = new HashMap<Integer, Map<Integer,Integer>>();
		megaStatusMap = new HashMap<Integer, Map<Integer,Integer>>();
		relayStatusMap = new HashMap<Integer, Map<Integer,Integer>>();
		serverip= new String[10];
		setDemonstrationMode(false);
		setDmmLogged(false);
		sm =new SocketManager[10];
        centrais =-1;
	}

    /**
     * Returns the central's scenario names as JSON array text and blocks until each query task has
     * finished. In demonstration mode it returns a fixed list. Otherwise it asks the local
     * ws-cenarios.php. If that gives null, the central's row decides the next source: "1" in
     * cloud_disabled means the external IP and web port, any other value means the cloud
     * Scenarios.json for the row's mac, and no value means the Parse fallback. Every exception,
     * including the ones thrown on purpose, ends in the Parse catch below.
     */
    public String getCenarios(String centralIp, Activity act){
        String retorno;
        try {
            if(!isDemonstrationMode()) {
                String ws = "http://" + centralIp + "/ws-cenarios.php";
                retorno = new QueryJSON(ws).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();

                // Null here means the local address gave no answer.
                if (retorno == null) {
                    Log.d("SC", "getCenarios => central nao encontrada: " + centralIp);
                    DatabaseHandler db = new DatabaseHandler(this.context);
                    HashMap<String, String> usr = db.getUserDetails(getCentralNumber(centralIp));
                    if (usr.get("cloud_disabled") != null) {
                        if (usr.get("cloud_disabled").equals("1")) {
                            String sched;

                            ws = "http://" + usr.get("external_ip") + ":" + usr.get("web_port") + "/ws-cenarios.php";
                            // This call and the later ones use execute(), the serial executor,
                            // whereas the first query ran on the thread pool.
                            sched = new QueryJSON(ws).execute().get();
                            Log.d("DEBUG", "Sched:" + sched);
                            Log.d("DEBUG", "URL:" + ws);
                            if (sched == null) {
                                // updateExternalIp is true only when a lookup returned an IP that
                                // differs from the stored one, so the retry rereads the row to get
                                // that IP. The web port is still taken from the row read earlier.
                                if (updateExternalIp(this.context, this.getCentralNumber(centralIp))) {
                                    ws = "http://" + db.getUserDetails(getCentralNumber(centralIp)).get("external_ip") + ":" + usr.get("web_port") + "/ws-cenarios.php";
                                    sched = new QueryJSON(ws).execute().get();
                                }
                            }
                            retorno = sched;
                            // No answer on the external address either: the Parse copy below, as for any failure
                            if (retorno == null) throw new Exception();
                        } else {
                            ws = "https://cloud.acme.example/Central/" + usr.get("mac") + "/Scenarios.json";
                            String sched;
                            sched = new QueryJSON(ws).execute().get();

                            Log.d("DEBUG", ws);
                            Log.d("DEBUG", sched);
                            retorno = sched;
                        }
                    } else {
                        // A row with no cloud_disabled value goes straight to the Parse copy.
                        throw new Exception();
                    }
                }
            }
            else {
                // Fixed demonstration list, returned without any network access.
                retorno = "[\"Cinema\",\"Jantar\",\"Festa\",\"Inicio Trabalho\",\"Fim Trabalho\"]";
            }
        }
        catch(Exception e) {
            // Fallback: the Schedule object whose id is stored in the central's row holds a copy
            // of the scenario list under "cenarios".
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Schedule");
            DatabaseHandler db = new DatabaseHandler(act);
            HashMap<String, String> user = db.getUserDetails(getCentralNumber(centralIp));
			try {

                // A missing or unknown id makes this blocking call throw ParseException, which
                // yields "[]".
                ParseObject o = query.get(user.get("schedule_id"));
                JSONArray js = o.getJSONArray("cenarios");
                if (js == null) {
                    final String msg = "Não foi encontrado nenhum cenário para a Central IP " + centralIp + ". " +
                            "Para atualizar a lista, acesse o app na mesma rede Wi-Fi do Acme Hub, " +
                            "abra o menu de opções do aplicativo,"
                            + " selecione a opção configurar e em seguida selecione sincronizar.";
                    // The dialog is built through runOnUiThread because this method may be running
                    // off the main thread.
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(act).setMessage(msg).
                                    setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    });

                    retorno = "[]";
                }
                else {
                    retorno = js.toString();
                }
            } catch (ParseException e1) {
                e1.printStackTrace();
                retorno = "[]";
            }
        }
        return retorno;
    }
    /**
     * Same source order as getCenarios, but every request goes through httpGet on the calling
     * thread, with its 5 s connect timeout. A cloud_disabled value stored as the text "null"
     * counts as missing and sends the call to the Parse fallback.
     */
    public String getSyncCenarios(String centralIp, Activity act){
        String retorno;
        try {
            if(!isDemonstrationMode()) {
                String ws = "http://" + centralIp + "/ws-cenarios.php";
                retorno = httpGet (ws);

                if (retorno == null) {
                    Log.d("SC", "getCenarios => central nao encontrada: " + centralIp);
                    DatabaseHandler db = new DatabaseHandler(this.context);
                    HashMap<String, String> usr = db.getUserDetails(getCentralNumber(centralIp));
                    if (usr.get("cloud_disabled") != null) {
                        // compareTo equal to 0 means the stored text is exactly "null".
                        if (usr.get("cloud_disabled").compareTo("null") == 0){
                            throw new Exception();
                        }
                        if (usr.get("cloud_disabled").equals("1")) {
                            String sched;

                            ws = "http://" + usr.get("external_ip") + ":" + usr.get("web_port") + "/ws-cenarios.php";
                            sched = httpGet (ws);
                            Log.d("DEBUG", "Sched:" + sched);
                            Log.d("DEBUG", "URL:" + ws);
                            if (sched == null) {
                                if (updateExternalIp(this.context, this.getCentralNumber(centralIp))) {
                                    ws = "http://" + db.getUserDetails(getCentralNumber(centralIp)).get("external_ip") + ":" + usr.get("web_port") + "/ws-cenarios.php";
                                    sched = httpGet (ws);
                                }
                            }
                            retorno = sched;
                            // No answer on the external address either: the Parse copy below, as for any failure
                            if (retorno == null) throw new Exception();
                        } else {
                            ws = "https://cloud.acme.example/Central/" + usr.get("mac") + "/Scenarios.json";
                            String sched;
                            sched = httpGet (ws);

                            Log.d("DEBUG", ws);
                            Log.d("DEBUG", sched);
                            retorno = sched;
                        }
                    } else {
                        throw new Exception();
                    }
                }
            }
            else {
                retorno = "[\"Cinema\",\"Jantar\",\"Festa\",\"Inicio Trabalho\",\"Fim Trabalho\"]";
            }
        }
        catch(Exception e) {
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Schedule");
            DatabaseHandler db = new DatabaseHandler(act);
            HashMap<String, String> user = db.getUserDetails(getCentralNumber(centralIp));
            try {

                ParseObject o = query.get(user.get("schedule_id"));
                JSONArray js = o.getJSONArray("cenarios");
                if (js == null) {
                    final String msg = "Não foi encontrado nenhum cenário para a Central IP " + centralIp + ". " +
                            "Para atualizar a lista, acesse o app na mesma rede Wi-Fi do Acme Hub, " +
                            "abra o menu de opções do aplicativo,"
                            + " selecione a opção configurar e em seguida selecione sincronizar.";
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(act).setMessage(msg).
                                    setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    });

                    retorno = "[]";
                }
                else {
                    retorno = js.toString();
                }
            } catch (ParseException e1) {
                e1.printStackTrace();
                retorno = "[]";
            }
        }
        return retorno;
    }

	/**
	 * Returns the nicknames JSON from ws-apelido.php, trying local, external and cloud sources in
	 * the same order as getCenarios. There is no Parse fallback: an exception returns retorno as
	 * it stood. That is "" if the first query threw, or null if the local answer was null and the
	 * row has no cloud_disabled value. If the external address still fails after the retry, null
	 * is returned. In demonstration mode it returns the fixed scenario list.
	 */
	public String getApelidos (String centralIp , Activity activity){
        String retorno="";
        if (!isDemonstrationMode()) {
            try {
                String ws = "http://" + centralIp + "/ws-apelido.php";
                retorno = new QueryJSON(ws).execute().get();

                if (retorno == null) {
                    Log.d("SC", "getApelidos => central nao encontrada: " + centralIp);
                    DatabaseHandler db = new DatabaseHandler(this.context);
                    HashMap<String, String> usr = db.getUserDetails(getCentralNumber(centralIp));
                    if (usr.get("cloud_disabled") != null) {
                        if (usr.get("cloud_disabled").equals("1")) {
                            String apelidos;

                            ws = "http://" + usr.get("external_ip") + ":" + usr.get("web_port") + "/ws-apelido.php";
                            apelidos = new QueryJSON(ws).execute().get();
                            Log.d("DEBUG", "Sched:" + apelidos);
                            Log.d("DEBUG", "URL:" + ws);
                            if (apelidos == null) {
                                if (updateExternalIp(this.context, this.getCentralNumber(centralIp))) {
                                    ws = "http://" + db.getUserDetails(getCentralNumber(centralIp)).get("external_ip") + ":" + usr.get("web_port") + "/ws-apelido.php";
                                    apelidos = new QueryJSON(ws).execute().get();
                                }
                            }

                            retorno = apelidos;
                        } else {
                            ws = "https://cloud.acme.example/Central/" + usr.get("mac") + "/Apelidos.json";
                            String apelidos;
                            apelidos = new QueryJSON(ws).execute().get();

                            Log.d("DEBUG", ws);
                            Log.d("DEBUG", apelidos);
                            retorno = apelidos;
                        }
                    } else {
                        throw new Exception();
                    }
                }
            } catch (Exception e) {
                return retorno;
            }
        }
        else{
            retorno = "[\"Cinema\",\"Jantar\",\"Festa\",\"Inicio Trabalho\",\"Fim Trabalho\"]";
        }
		return retorno; 
	}

    /**
     * Nickname fetch over httpGet on the calling thread. The "null" text in cloud_disabled throws
     * and so returns retorno, which at that point is the null from the local attempt.
     */
    public String getSyncApelidos (String centralIp , Activity activity){
        String retorno="";
        if (!isDemonstrationMode()) {
            try {
                String ws = "http://" + centralIp + "/ws-apelido.php";
                retorno = httpGet (ws);

                if (retorno == null) {
                    Log.d("SC", "getApelidos => central nao encontrada: " + centralIp);
                    DatabaseHandler db = new DatabaseHandler(this.context);
                    HashMap<String, String> usr = db.getUserDetails(getCentralNumber(centralIp));
                    if (usr.get("cloud_disabled") != null) {
                        if (usr.get("cloud_disabled").compareTo("null") == 0){
                            throw new Exception();
                        }
                        if (usr.get("cloud_disabled").equals("1")) {
                            String apelidos;

                            ws = "http://" + usr.get("external_ip") + ":" + usr.get("web_port") + "/ws-apelido.php";
                            apelidos = httpGet (ws);
                            Log.d("DEBUG", "Sched:" + apelidos);
                            Log.d("DEBUG", "URL:" + ws);
                            if (apelidos == null) {
                                if (updateExternalIp(this.context, this.getCentralNumber(centralIp))) {
                                    ws = "http://" + db.getUserDetails(getCentralNumber(centralIp)).get("external_ip") + ":" + usr.get("web_port") + "/ws-apelido.php";
                                    apelidos = httpGet (ws);
                                }
                            }

                            retorno = apelidos;
                        } else {
                            ws = "https://cloud.acme.example/Central/" + usr.get("mac") + "/Apelidos.json";
                            String apelidos;
                            apelidos = httpGet (ws);

                            Log.d("DEBUG", ws);
                            Log.d("DEBUG", apelidos);
                            retorno = apelidos;
                        }
                    } else {
						throw new Exception();
					}
				}
			} catch (Exception e) {
                return retorno;
            }
        }
        else{
            retorno = "[\"Cinema\",\"Jantar\",\"Festa\",\"Inicio Trabalho\",\"Fim Trabalho\"]";
        }
        return retorno;
    }

	/**
	 * Reads the data field directly, so data must already be loaded. If centralIp has no array in
	 * data, it returns null.
	 */
	public String[] getAmbienteNames(String centralIp){
		try {
			JSONArray ja = data.getJSONArray(centralIp);
			String names[] = new String[ja.length()];
			for (int i = 0; i < ja.length(); i++)
				names[i] = ja.getJSONObject(i).getString("nome");
			return names;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * -1 means the central count is not known yet.
	 */
	int centrais ;
	/**
	 * One socket slot per central index, filled lazily by initSocket.
	 */
	public SocketManager[] sm;

	/**
	 * Reads the database row count once and caches it. Only setCentrais changes the cached value
	 * afterwards.
	 */
	public int getCentrais(){
		if(centrais == -1){
			DatabaseHandler db = new DatabaseHandler(getApplicationContext());
			centrais = db.getRowCount() ;

		}
		return centrais;
	}

	public void setCentrais(int nCentrais ){
		this.centrais = nCentrais;
	}

	public void setContext(Context c ){
		this.context = c;
	}

	public void setExternalIp(String ip){
		externalAcess = ip;
	}
	/**
	 * Replaces the IP cache, so the next getServerip call for each index reads its row again.
	 */
	public void refreshServerIp(){

		serverip = new String[10];
	}

	/**
	 * Uses available() as the file size and reads it in a single call. If reading fails, the value
	 * stays null and null is returned, and the next call tries the file again.
	 */
	public String getExternalIp(){
		if(externalAcess == null ){
			try{
				FileInputStream stream = openFileInput("externalIp.txt");
				byte[] buffer = new byte[stream.available()];
				stream.read(buffer);
				String ip = new String(buffer);

				setExternalIp(ip);
			}
			catch (Exception e){
				e.printStackTrace();
			}
			return externalAcess;
		}
		else{
			return externalAcess;
		}
	}

	/**
	 * Falls back to the central's IP when the row has no central_nome.
	 */
	public String getServerNome(int no) {
		String nome;
		DatabaseHandler db = new DatabaseHandler(context);
		HashMap<String, String> usr = db.getUserDetails(no);
		nome = usr.get("central_nome");

		if (nome == null)
			nome= getServerip(no);
		Log.d("DEBUG", "IP"+nome);
		return nome;
	}

	/**
	 * Counts ambients across centrals in index order to find global index no. Example: central 0
	 * has 3 ambients and central 1 has 2; no=4 is reached at j=1, i=1, the second ambient of
	 * central 1. The loop uses the field centrais rather than getCentrais, so while it is -1 the
	 * method returns null. An index past the end, or a JSON error, also returns null.
	 */
	public String getAmbientName(int no) {
		try {
			int conta=0;
			for(int j = 0; j<centrais ; j++){	
				JSONArray jd = getData().getJSONArray(getServerip(j));
				for(int i = 0 ; i<jd.length(); i++){
					if (no == conta)
						return jd.getJSONObject(i).getString("nome");
					conta++;
				}
			}
		} 
		catch ( JSONException e){
		}

		return null;
	}

	/**
	 * Returns one name per IP, only for indices before the first null IP.
	 */
	public ArrayList<String> getServerNames(){
		ArrayList<String> ar = new ArrayList<>();


		for(int i = 0 ; i<getServersipNonNullEntries().size() ; i++){
			ar.add(getServerNome(i));
		}
		return ar;
	}

	/**
	 * Creates empty channel maps for centrals 0 to n-1, replacing existing ones, and new arrays,
	 * which drops all previous status. The second sizes are fixed: 160 relay channels, 5 RGB sets
	 * of 3 values, 5 doors, 10 presence sensors, 5 temperatures, 10 entries of microRStatus and 5
	 * of LumiStatus.
	 */
	public void initializeStates(int n){
		for(int i = 0 ; i <n; i ++){
			dimmerStatusMap.put(i, new HashMap<Integer, Integer>());
			megaStatusMap.put(i, new HashMap<Integer, Integer>());
			relayStatusMap.put(i, new HashMap<Integer, Integer>());
		}
		relezaoStatus = new int [n][160];
		rgbStatus = new int[n][5][3];
		doorStatus = new boolean[n][5];
		presenceStatus = new boolean [n][10];
		tempStatus = new float[n][5];
		microRStatus = new int[n][10];
		LumiStatus = new int[n][5];
	}

	public int getCentralNumber(String ip) {

		try{
			for(int i = 0; i< getCentrais(); i++){
				if(ip.equals(getServerip(i)))
					return i;
			}
		}
		catch(NullPointerException n){
			return -1;
		}
		return -1;
	}
	public String getTag() {
		return tag;
	}
	/**
	 * If the file is missing or not valid JSON, data stays null, null is returned and the next
	 * call reads the file again.
	 */
	public JSONObject getData() {
		if(data== null){
			readLocalScreenConf();
		}
		return data;
	}
	public void setData(JSONObject data) {
		this.data = data;
	}
	/**
	 * An index outside 0 to 9 throws ArrayIndexOutOfBoundsException. A null IP from the database
	 * is not cached, so the row is read again on the next call.
	 */
	public String getServerip(int i) {
			if( isDemonstrationMode()){
				return "0.0.0.0";
			}
			else {
				if (serverip[i] == null) {
					DatabaseHandler db = new DatabaseHandler(context);
					HashMap<String, String> usr = db.getUserDetails(i);
					serverip[i] = usr.get("centralip");
				}
				return serverip[i];
			}
	}

	/**
	 * The slot gets a SocketManager with no IP; connect sets the IP before each connection.
	 */
	public void initSocket(int centralNumber ){
		if(sm[centralNumber] == null){
			sm[centralNumber] = new SocketManager();
		}
	}

	/**
	 * The buffer is sized by available() so the whole file fits in it. On invalid JSON or any read
	 * error, the current data is kept.
	 */
	public void readLocalScreenConf(){

		JSONObject jd;
		try {
			FileInputStream stream = openFileInput("screenconf.txt");
			byte[] buffer = new byte[stream.available()];
			while(stream.read(buffer)!=-1){	}
			String text = new String(buffer);
			stream.close();	
			jd = new JSONObject(text);
			setData(jd);
		} 
		catch (JSONException e) {
			e.printStackTrace();
			Log.d("DEBUG", "INVALID JSON" );
		}
		catch (Exception  e) {
			e.printStackTrace();
		}


	}

	/**
	 * The slot must have been created by initSocket, otherwise tempSm is null. The IP is set again
	 * before every connection attempt.
	 */
	public void connect(int serverNumber){
		SocketManager tempSm  = sm[serverNumber];
		tempSm.setIP(getServerip(serverNumber));
		tempSm.connect();
	}

	/**
	 * Opens a throwaway connection to test reachability. The socket is closed only after a
	 * successful connect.
	 */
	public boolean checkCamLocalConnect (String ip, int porta ){
		SocketManager sm = new SocketManager();
		sm.port = porta;
		sm.ip = ip;
		sm.connect();
		if(sm.isConnected()){
			Log.d("DEBUG", "connectado " );
			sm.close();
			return true;
		}
		else{

			Log.d("DEBUG", "nao pode conectar " );
		}
		return false;
	}

	/**
	 * Writes slot 0 only; the other cached IPs are left as they are.
	 */
	public void setServerip(String ip) {
		serverip[0] = ip;
	}

	/**
	 * Returns an array of getCentrais() entries; an entry is null where that row has no IP.
	 */
	public String[] getServersip(){
		String ips[]  = new String[getCentrais()];	
		for(int i =0 ; i <getCentrais() ; i++){
			ips[i] = getServerip(i);
		}
		return ips;
	}
	/**
	 * Stops at the first null. Example: IPs [a, null, c] give [a].
	 */
	public ArrayList<String> getServersipNonNullEntries(){
		ArrayList<String> ar  = new ArrayList<>();	
		for(String temp : getServersip()){

			if(temp == null)
				return ar;
			else
				ar.add(temp);
		}
		return ar;
	}

	/**
	 * Counts the keys of configs.rgb for a global ambient index, or returns 0 on JSON errors. An
	 * empty mapping from getCentralNumber makes cla.get(0) throw IndexOutOfBoundsException, which
	 * this catch does not cover.
	 */
	public int calculateNTelasRGB(int ambiente){
		try {

			ArrayList<Integer> cla = getCentralNumber(ambiente);

			JSONObject js = data.getJSONArray(getServerip(cla.get(0))).getJSONObject(cla.get(1)).getJSONObject("configs").getJSONObject("rgb");
			return js.length();
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}
	/**
	 * Counts the keys of configs.cortina, or returns 0 on JSON errors.
	 */
	public int calculateNTelasCortina(int ambiente){
		try {

			ArrayList<Integer> cla = getCentralNumber(ambiente);

			JSONObject js = data.getJSONArray(getServerip(cla.get(0))).getJSONObject(cla.get(1)).getJSONObject("configs").getJSONObject("cortina");
			return js.length();
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}
	/**
	 * Counts the keys of configs.arcondicionado. It returns -1 rather than 0 on failure, and it
	 * also catches NullPointerException, for example while data is not loaded.
	 */
	public int calculateNTelasArcond(int ambiente){
		try {
			ArrayList<Integer> cla = getCentralNumber(ambiente);
			JSONObject js = data.getJSONArray(getServerip(cla.get(0))).getJSONObject(cla.get(1)).getJSONObject("configs").getJSONObject("arcondicionado");
			
			return js.length();
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}
		catch (NullPointerException n){
		}
		return -1;
	}

	// Maps a global ambient index to {central index, ambient index inside that central}
	public   ArrayList<Integer> getCentralNumber(int ambiente) {

		int central =0;
		int offset = 0;
		try {
			while(true){	

				JSONArray jd = getData().getJSONArray(getServerip(central));
				if (offset + jd.length() >ambiente){

					ArrayList<Integer> retorno = new ArrayList<>();
					retorno.add(central);
					retorno.add(ambiente-offset);

					return retorno;
				}
				offset +=jd.length();
				central++;
			}
		} 

		catch (JSONException e) {
			e.printStackTrace();
			Log.d("DEBUG", "Erro" );
		}


		return new ArrayList<Integer>();  
	}

	/**
	 * Character.toChars turns code points above 0xFFFF into surrogate pairs. For example, 0x1F600
	 * gives a two-char string.
	 */
	public static String getEmijoByUnicode(int unicode){
		return new String(Character.toChars(unicode));
	}

	/**
	 * Screens of three lighting channels each, rounded up. Example: 7 channels give ceil(2.33) = 3
	 * screens; 0 channels give 0.
	 */
	public int calculateNTelasIlum (int ambiente){
		try {

			ArrayList<Integer> cla = getCentralNumber(ambiente);

			JSONObject js = data.getJSONArray(getServerip(cla.get(0))).getJSONObject(cla.get(1)).getJSONObject("configs").getJSONObject("iluminacao");
			double td = (double)js.length()/3;
			int nTelas = (int)Math.ceil(td);						
			return nTelas;
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Posts the toast through the stored activity, so setActivity must have been called, while the
	 * toast itself uses the context me.
	 */
	public void showToast(final Context me,final  String text) {
		ac.runOnUiThread(new Runnable() {
			public void run() {
				try{	    		  
					Toast toast = Toast.makeText(me, text, Toast.LENGTH_SHORT);
					toast.show();
				}
				catch (Exception ex) {
					ex.printStackTrace();
					Log.e("SendRemote", "Tentando criar toast sem contexto");
				}
			}
		});

	}


	@Override
	public void onLowMemory (){
		super.onLowMemory();
		Log.d("DEBUG", "LOW MEMORY");

	}

	public Integer getPort() {
		return port;
	}
	public void setPort(Integer port) {
		this.port = port;
	}
    /**
     * FirebaseApp is initialized before getInstance. setPersistenceEnabled must run before any
     * other use of the database instance, which onCreate guarantees. The Parse id and server come
     * from string resources.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("DEBUG", "Iniciando Application1");
        Log.d("DEBUG", "Iniciando Application");
        SocketManager.app = this;
        FirebaseApp.initializeApp(this.getApplicationContext());
        FirebaseDatabase.getInstance().setPersistenceEnabled(true);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .server(getString(R.string.parse_server))
                .build());
    }

	public void setActivity(Activity homeActivity) {
		this.ac = homeActivity;
	}
	public HomeActivity getHomeActivity() {
		return  (HomeActivity) this.ac;
	}


	/**
	 * Cloud fallback is allowed by default.
	 */
	public void sendToMelbeVelSocketAmbient( String commandstr  , int ambienteNumber){
		sendToMelbeVelSocketAmbient(commandstr,  ambienteNumber, true);
	}


	/**
	 * Sends to the central that owns the global ambient index. An empty mapping makes get(0)
	 * throw.
	 */
	public void sendToMelbeVelSocketAmbient( String commandstr  , int ambienteNumber, boolean canSendViaCloud){
		DatabaseHandler db = new DatabaseHandler(context);
		sendToMelbeVelSocketCentral(commandstr  , getCentralNumber(ambienteNumber).get(0), canSendViaCloud );
	}

	/**
	 * Returns the response body with line breaks removed, because readLine drops terminators and
	 * the lines are appended without separators. Any exception returns null, and that includes
	 * error statuses, since getInputStream throws for them. Only the connect timeout is set, and
	 * the call blocks the calling thread.
	 */
	public String httpGet(String url){
		try {
			URL obj = new URL(url);

			HttpURLConnection httpCon = (HttpURLConnection)obj.openConnection();
			httpCon.setRequestMethod("GET");
			try {
				httpCon.setConnectTimeout(5000);
				httpCon.connect();
				InputStream inputStream = httpCon.getInputStream();
				BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));

				StringBuffer buffer = new StringBuffer("");
				String inputLine;
				while ((inputLine = rd.readLine()) != null) {
					buffer.append(inputLine);
				}
				rd.close();
				return buffer.toString();

			} finally {
				httpCon.disconnect();
			}

		} catch (Exception e1) {
			Log.d("DEBUG", "FInd it");
			e1.printStackTrace();
			return null;
		} 
	}

	
	
	/**
	 * Asks the lookup service for the central's current IP by mac and stores whatever comes back,
	 * null included, as the row's external_ip. Returns true only when a non-null answer differs
	 * from the previous value.
	 */
	public boolean updateExternalIp(Context c, int  central){
		DatabaseHandler db = new DatabaseHandler(c);
		HashMap<String, String> usr = db.getUserDetails(central);
		String IP = usr.get("external_ip");
		String newIP = httpGet("http://clients.acme.example/cgi-bin/l?m="+usr.get("mac"));
		Log.d("DEBUG", "IP" + IP);
		Log.d("DEBUG", "newIp" + newIP);
		setCentralRemoteIp (c,newIP,getServerip( central));
		if(newIP == null || newIP.equals(IP))
			return false;
		else
			return true;
	}
	
	/**
	 * Runs on the thread pool. In demonstration mode nothing is sent. Otherwise it writes to the
	 * connected local socket, or reconnects once and writes. If both fail and canSendViaCloud is
	 * set, the row's cloud_disabled picks the route: "1" means a remote socket with the token
	 * added, another value means FireBaseSender, and no value means SendRemote. When cloud sending
	 * is not allowed, the command is dropped without notice.
	 */
	public void sendToMelbeVelSocketCentral ( final String commandstr  , final int centralNumber , final boolean canSendViaCloud ) {

		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{

				DatabaseHandler db = new DatabaseHandler(context);
				initSocket(centralNumber);

				SocketManager socketManager = sm[centralNumber];

				// initSocket ran first, so the slot exists even in demonstration mode.
				if (isDemonstrationMode()){
					return null;
				}else {
					if (socketManager.isConnected()) {
						socketManager.write(commandstr);
					} else {

						connect(centralNumber);
						if (socketManager.isConnected()) {
							socketManager.write(commandstr);
						} else {

								if (canSendViaCloud) {
									HashMap<String, String> usr = db.getUserDetails(centralNumber);
									// verifica se a comunicação em nuvem está auhabilitada
									if (usr.get("cloud_disabled") != null) {
										if (usr.get("cloud_disabled").equals("1")) {

											String IP;
											int port;
											//cria uma cópia do comando para futuras alterações
											String command = new String(commandstr);
											showToast(ac, "Enviando por RCD");
											//casos de varios comandos em cenario ou 1 comando
											if (commandstr.startsWith("[")) {
												command = command.replace(']', ';') + "TOKEN:" + usr.get("token") + "]";
											}
											// Example: "{X}" becomes "{X;TOKEN:t}".
											if (commandstr.startsWith("{")) {
												command = command.replace('}', ';') + "TOKEN:" + usr.get("token") + "}";
											}
											IP = usr.get("external_ip");
											// With no stored external IP, it looks the IP up and
											// stores it before connecting.
											if (IP == null) {
												String url = "http://clients.acme.example/cgi-bin/l?m=" + usr.get("mac");
												IP = httpGet(url);
												Log.d("DEBUG", "IP" + IP);
												setCentralRemoteIp(getBaseContext(), IP, getServerip(centralNumber));
											}
											// A missing or non-numeric socket_port throws
											// NumberFormatException here.
											port = Integer.parseInt(usr.get("socket_port"));
											SocketManager remoteSm = new SocketManager(IP, port, 5000, new SocketManager.socketListener() {
												@Override
												public void onSocketListen(String ip, String msg) {
													// Replies are passed to HomeActivity under the
													// central's local IP, so they are handled like local
													// socket messages.
													Log.d("DEBUG", "Remote:" + msg);
													((HomeActivity) ac).onSocketListen(getServerip(centralNumber), msg);
												}
											});
											remoteSm.connect();
											if (remoteSm.isConnected()) {
												remoteSm.write(command);
												try {
													// Keeps the socket open for 3 s so the listener can
													// receive replies before close.
													Thread.sleep(3000L);
												} catch (InterruptedException e) {
													e.printStackTrace();
												}
												remoteSm.close();
												showToast(ac, "Enviado com sucesso");
											} else {
												Log.d("DEBUG", "Falha ao abrir socket");
												// It retries only when the lookup produced a new IP.
												// If the IP is unchanged, no failure toast is shown.
												if (updateExternalIp(ac, centralNumber)) {
													remoteSm.setIP(db.getUserDetails(centralNumber).get("external_ip"));
													remoteSm.connect();
													if (remoteSm.isConnected()) {
														remoteSm.write(command);
														try {
															Thread.sleep(3000L);
														} catch (InterruptedException e) {
															e.printStackTrace();
														}
														remoteSm.close();
														showToast(ac, "Enviado com sucesso");
													} else {
														showToast(ac, "Houve falha no envio");
													}
												}
											}

										} else {
											// Other cloud_disabled values hand the command to
											// FireBaseSender with the row's mac and token.
											String token = usr.get("token");
											FireBaseSender fbs = new FireBaseSender((HomeActivity) ac, commandstr, usr.get("mac"), ScreenConf.this, centralNumber, token);
											fbs.processCommand();
										}
									} else {
										// Rows without a cloud_disabled value use SendRemote.
										sendViaCloud(commandstr,centralNumber, ac ,getServerip(centralNumber), db);

									}

							}
						}
					}
				}

				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


	}

	/**
	 * The activity must implement SocketManager.socketListener, or the cast throws
	 * ClassCastException. SendRemote is started from the UI thread through runOnUiThread.
	 */
	private void sendViaCloud (final String commandstr,final int centralNumber,final Activity activity, String serverip, DatabaseHandler db){
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new SendRemote(commandstr,centralNumber,(SocketManager.socketListener)activity, getServerip(centralNumber),db,activity).execute();
			}
		});
	}
	
	
	
	
	/**
	 * Re-reads the Latin-1 bytes of texto as UTF-8, which repairs UTF-8 text that was decoded as
	 * Latin-1. Example: "Ã©" becomes "é". Characters outside Latin-1 turn into '?' before
	 * decoding.
	 */
	public String utf8ToISO (String texto){
		String retorno ="";
		try {
			retorno = new String(texto.getBytes("ISO-8859-1"),"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return retorno;
	}

	/**
	 * Ordem de indices --> {ilu,rgb,arcond,camera,tv,receiver,bluray,cortina,cabosat}
	 */
	@Deprecated
	public  Hashtable<String,Boolean> getAvailableModules (int amb){
		Hashtable<String,Boolean> modulos = new Hashtable<>();
		String modulosId[] = new String [] {"iluminacao","rgb","arcondicionado","camera","tv","receiver","blueray","cortina","cabosat"};

		try {
			for(String modulo :  modulosId){
				if(data.getJSONArray(serverip[0]).getJSONObject(amb).getJSONObject("configs").optJSONObject(modulo)!=null)
					modulos.put(modulo, true);
				else
					modulos.put(modulo, false);
			}
			return modulos;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * In demonstration mode it returns "104". Otherwise it returns the version digits kept in the
	 * row, as written by storeCentralSettings.
	 */
	public  String getVersion (Context c, int serverNumber){
		DatabaseHandler db = new DatabaseHandler(c);
		if(isDemonstrationMode()){
			return "104";
		}
		else{  
			HashMap<String, String> usr = db.getUserDetails(serverNumber);
			return usr.get("version");
		}
	}

	/**
	 * The project text as screenconf.txt keeps it: {ip: ambientes} from the versioned answer of
	 * ws-getscreenconf.php, or the answer as it comes when it has no version.
	 */
	public static String storedProject(String answer, String ip){
		try {
			JSONObject central = new JSONObject(answer).getJSONObject(ip);
			central.getString("versao");
			return new JSONObject().put(ip, central.getJSONArray("ambientes")).toString();
		} catch (JSONException je) {
			return answer;
		}
	}

	/**
	 * Stores the settings of the central at ip from its project JSON in its database row: token,
	 * users, mac, remote ports, cloud flag, the version in digits only ("1.0.4" as "104") and the
	 * location.
	 */
	public void storeCentralSettings(Context c, JSONObject project, String ip){
		try {
			JSONObject central = project.getJSONObject(ip);
			final String centralToken = central.getString("token");
			try {
				final String access_users = central.getJSONArray("access_users").toString();
				setCentralAccessUsers(c, access_users, ip);
			} catch (JSONException je) {
			}
			setCentralMac(c, central.getString("hubmac"), ip);
			setCentralToken(c, centralToken, ip);
			setCentralRemotePort(c, central.getInt("remotesocketport"), ip);
			setCentralRemoteWeb(c, central.getInt("remotewebport"), ip);
			setCentralCloudDisabled(c, central.getBoolean("clouddisabled"), ip);
			// Keeps only the digits: "1.0.4" becomes "104".
			setVersion(c, central.getString("versao").replaceAll("\\D", ""), ip);
			setCentralLocation(c, central.getString("location"), ip);
		} catch (JSONException je) {
		}
	}

	public  void setVersion (Context c, String version, String ip){
		DatabaseHandler db = new DatabaseHandler(c);
		db.setVersion(version, ip);
	}

	public  void setCentralLocation (Context c, String location, String ip){
		DatabaseHandler db = new DatabaseHandler(c);
		db.setCentralLocation(location,ip);
	}

	/**
	 * Static, so it reads the row without needing the Application instance.
	 */
	public static  String getLocation (Context c, int centralNumber){
		DatabaseHandler db = new DatabaseHandler(c);
		HashMap<String, String> usr = db.getUserDetails(centralNumber);
		return usr.get("location");
	}

	public void setCentralName(Context context , String newText , String ip) {
		DatabaseHandler db = new DatabaseHandler(context);
		db.setCentralName(newText,ip);
	}

	public void setCentralToken(Context context , String token , String ip) {
		DatabaseHandler db = new DatabaseHandler(context);
		db.setCentralToken(token,ip);
	}


	public void setCentralAccessUsers(Context context ,String userEmails , String ip){
		Log.d("DEBUG", "screenconf->setCentralAccessUsers: "+userEmails);
		DatabaseHandler db = new DatabaseHandler(context);
		db.setCentralAccessUsers(userEmails, ip);
	}

	public void setCentralMac(Context context ,String mac , String ip){
		DatabaseHandler db = new DatabaseHandler(context);
		db.setCentralMac(mac, ip);
	}

	public void setCentralRemotePort (Context context ,int port , String ip){
		DatabaseHandler db = new DatabaseHandler(context);
		db.setCentralRemotePort(port, ip);
	}

	public void setCentralRemoteWeb (Context context ,int port , String ip){
		DatabaseHandler db = new DatabaseHandler(context);
		db.setCentralRemoteWeb(port, ip);
	}

	public void setCentralRemoteIp ( Context context,String newIP, String centralIp) {
		DatabaseHandler db = new DatabaseHandler(context);
		db.setCentralExternalIp(newIP, centralIp);
	}

	/**
	 * Stores true as 1 and false as 0. The row's "1" is what the fetch and send paths test for.
	 */
	public void setCentralCloudDisabled (Context context , boolean Disabled, String centralIP) {
		DatabaseHandler db = new DatabaseHandler(context);
		int disableflag;
		if(Disabled)
			disableflag = 1;
		else
			disableflag = 0;
		db.setCentralCloudDisabled(disableflag , centralIP);
	}


	/**
	 * camera and cafe are checked as arrays and every other module as an object. It reads serverip
	 * directly, so the slot must already have been filled by getServerip. On an error it returns
	 * the map with only the modules checked before the failure.
	 */
	public Hashtable<String,Boolean> getAvailableModules (int IPtableIndex, int amb){
		Hashtable<String,Boolean> modulos = new Hashtable<>();
		String modulosId[] = new String [] {"iluminacao","rgb","arcondicionado","camera","tv","receiver","bluray","cortina","cabosat","cafe","AppleTV","AppleTV3"};

		try {
			for(String modulo :  modulosId){
				if(modulo.equals("camera") || modulo.equals("cafe") ){
					if(data.getJSONArray(serverip[IPtableIndex]).getJSONObject(amb).getJSONObject("configs").optJSONArray(modulo)!=null)
						modulos.put(modulo, true);
					else
						modulos.put(modulo, false);
				}else {
					if (data.getJSONArray(serverip[IPtableIndex]).getJSONObject(amb).getJSONObject("configs").optJSONObject(modulo) != null)
						modulos.put(modulo, true);
					else
						modulos.put(modulo, false);
				}
			}
			return modulos;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return modulos;

	}

	public void setSocketOffline(boolean status){
		socketOffline = status;
	}
	public boolean  socketIsOffline (){
		return socketOffline;
	}

	/**
	 * Closes the sockets in slots 0 up to the first empty slot, then replaces the whole array with
	 * 10 empty slots.
	 */
	public void reinitSocket(){
		for (int i=0 ;sm[i] != null;i++ ) {

			sm[i].close();

		}
		sm =new SocketManager[10];
	}

	public boolean isDemonstrationMode() {
		return demonstrationMode;
	}

	public void setDemonstrationMode(boolean demonstrationMode) {
		this.demonstrationMode = demonstrationMode;
	}

		/**
		 * Callback for a lighting channel changing to a percentage.
		 */
		public interface IluminationChangeListener {
		public void onIluminationChangeListener(String clazz , int canal, int percentage );
	}

	public boolean isDmmLogged() {
			return dmmLogged;
		}

    public void setDmmLogged(boolean dmmLogged) {
			this.dmmLogged = dmmLogged;
		}

    public boolean isAddJson() {
        return addJson;
    }

    public void setAddJson(boolean addCamInZone) {
        this.addJson = addCamInZone;
    }

	/**
	 * Broadcasts the probe bytes to UDP port 10000 and logs the camera IPs found in the replies.
	 * Each record is read as 129 bytes with the IP at offsets 57 to 60. Example: len=258 gives two
	 * records, with IPs at bytes 57 to 60 and 186 to 189.
	 */
	public void searchCamera(){

		byte mi[] = new byte[] {0x4d,0x4f,0x5f,0x49,0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00,0x00, 0x00, 0x00, 0x04,
				0x00, 0x00, 0x00, 0x00,0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x01};
		UdpSender us = new UdpSender(mi, "255.255.255.255", 10000, new UdpSender.udpReceiver() {
			@Override
			public void onReceive(byte[] data, int len) {
				Log.d("DEBUG", "len:"+len);
				for(int i = 0 ; i<len/129; i++){
					Log.d("DEBUG", "Ip da camera:"+(data[i*129+57] & 0xFF)+"."+(data[i*129+58] & 0xFF)+"."+(data[i*129+59] & 0xFF)+"."+(data[i*129+60] & 0xFF));
				}

			}

			@Override
			public void onReceive(String data) {


			}
		});
		us.execute();

	}

	/**
	 * Refuses once the list holds more than 5 entries, so it can grow to at most 6: length 5 adds
	 * a sixth, length 6 returns false. The command is the name in braces, so "Cinema" gets
	 * "{Cinema}". The whole data object then overwrites screenconf.txt, and the method returns
	 * true only after that write.
	 */
	public boolean addCenarioToAmbiente(String scenarioName, int ambiente, String centralIP){
		try {
			JSONArray sc = data.getJSONArray(centralIP);
			JSONArray jp=  sc.getJSONObject(ambiente).getJSONArray("cenarios");
			if(jp.length()>5){
				return false;
			}

			JSONObject obj = new JSONObject();
			obj.put("nome", scenarioName);
			obj.put("comando", "{"+scenarioName+"}");
			jp.put(obj);


			try {
				FileOutputStream brw=getBaseContext().openFileOutput("screenconf.txt",MODE_PRIVATE);
				brw.write(data.toString().getBytes());
				brw.flush();
				brw.close();
				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			catch (IOException e) {					
				e.printStackTrace();
			}
		}catch (JSONException e) {					
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Acts on the first entry whose name matches, saves data to screenconf.txt and returns.
	 * JSONArray.remove shifts the later entries down. The rebuild branch drops every entry with
	 * that name and puts the new array back into data.
	 */
	public void removeCenarioFromAmbiente(String scenarioName, int ambiente, String centralIP){
		try {

			JSONArray jp=  data.getJSONArray(centralIP).getJSONObject(ambiente).getJSONArray("cenarios");
			for (int i =0 ;i<  jp.length(); i++){
				if(jp.getJSONObject(i).getString("nome").equals(scenarioName)){
					try{
						jp.remove(i);

					}catch (NoSuchMethodError e) {
						// JSONArray.remove is missing on older Android versions
						try {
							JSONArray jpTemp = new JSONArray();

							for (int j = 0 ; j<jp.length() ;j++)
								if(!jp.getJSONObject(j).getString("nome").equals(scenarioName))
									jpTemp.put(jp.getJSONObject(j));
							data.getJSONArray(centralIP).getJSONObject(ambiente).put("cenarios", jpTemp);
						}catch (NoSuchMethodError e1) {
							e1.printStackTrace();
							return;
						}
					}
					try {
						FileOutputStream brw=getBaseContext().openFileOutput("screenconf.txt",MODE_PRIVATE);
						brw.write(data.toString().getBytes());
						brw.flush();
						brw.close();

					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					catch (IOException e) {					
						e.printStackTrace();
					}
					catch (NoSuchMethodError e) {
						e.printStackTrace();
					}
					return;
				}
			}
		}catch (JSONException e) {					
			e.printStackTrace();
		}
	}


    /**
     * A background thread fetches url once per second and decodes each response as a single image.
     * A non-null bitmap is set on the view through the UI thread. The loop always makes the first
     * fetch and checks after each sleep, stopping once the activity is finishing or the view is
     * detached. An interrupt during sleep also ends it. IO errors skip that frame.
     */
    public void videoStream(final Activity activity, final String url, final ImageView imgView){

            final Thread th = new Thread( new Runnable() {

                @Override
                public void run() {
                    do {
                        Log.d("CAM", "atualizando cam stream: "+url);
                        try {
                            InputStream in = new URL(url).openStream();
                            final Bitmap bmp = BitmapFactory.decodeStream(in);
                            in.close();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (bmp != null) imgView.setImageBitmap(bmp);
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            return;
                        }
                    } while (!activity.isFinishing() && ViewCompat.isAttachedToWindow(imgView));
                }

            });

            th.start();

	}


}
