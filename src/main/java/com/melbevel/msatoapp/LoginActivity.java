/*
 * Login screen that finds centrals on the local network, signs a user in to one, downloads a
 * chosen screen project and then opens HomeActivity. On creation it broadcasts a discovery message
 * over UDP. Replies fill a radio group whose buttons copy an IP into the IP field, and each reply
 * schedules the next broadcast five seconds later. performLogin checks the credentials on a worker
 * thread, queryJSON offers the user's projects in a dialog, and OKpressed logs in again, fetches
 * the project, stores the user and settings and asks for storage permission. demoPress skips the
 * network and loads a built-in demonstration configuration.
 */
package com.melbevel.msatoapp;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.melbevel.init.R;
import com.melbevel.utils.DatabaseHandler;
import com.melbevel.utils.QueryJSON;
import com.melbevel.utils.ScreenConf;
import com.melbevel.utils.UdpSender;
import com.melbevel.utils.UserFunctions;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The two interfaces supply its callbacks: the project dialog reports the chosen name through
 * OKpressed, and the UDP sender reports discovery replies through onReceive. State that links
 * these steps lives in fields: the progress dialog, the rediscovery timer and the application-wide
 * ScreenConf, which carries the server IP and the loaded configuration on to HomeActivity.
 */
public class LoginActivity extends FragmentActivity implements LoadJSONScreenDialog.JSONDialogListener, UdpSender.udpReceiver {


    /**
     * Login inputs. The IP field can also be filled by the discovery buttons built in onReceive.
     * OKpressed reads all three again, so edits made while the project dialog is open change what
     * the second login sends.
     */
    public EditText ipInput, usernameInput, passwordInput;
    /**
     * Shows login failures: either the central's own message from performLogin or the fixed
     * connection error set by semConexao. OKpressed clears it once the second login succeeds.
     */
    public TextView errorTextView;
    /**
     * Progress dialog opened by performLogin and shared by the whole login chain, across threads.
     * On success it stays open through queryJSON and the project dialog. Every path that dismisses
     * it also sets it to null, so later null checks skip a second dismiss.
     */
    ProgressDialog dialog;
    /**
     * Application object cast to ScreenConf. It holds the server IP, the demonstration and
     * logged-in flags and the loaded configuration, and it outlives this activity.
     */
    public ScreenConf sc;
    String nomeDaCentral;
    /**
     * Single timer behind the repeated discovery broadcast. Once it is cancelled, in onDestroy or
     * when a login completes, a java.util.Timer rejects any new task with IllegalStateException,
     * which onReceive catches.
     */
    Timer timer = new Timer();
    final String[] data = {"one", "two", "three"};
    public final String FIRST_RUN_DEMO = "firsRunDemo";

    /**
     * Request code passed to requestPermissions in OKpressed and matched again in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 2;

    /**
     * Binds the views, caches ScreenConf, hides the Wi-Fi button and sends the first discovery
     * broadcast. Replies come back through onReceive, which keeps the broadcast going.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views below come from activity_login. The radio group that onReceive fills is looked
        // up there on each reply, not cached here.
        setContentView(R.layout.activity_login);
        ipInput = (EditText) findViewById(R.id.login_ip);
        usernameInput = (EditText) findViewById(R.id.login_username);
        passwordInput = (EditText) findViewById(R.id.login_password);
        errorTextView = (TextView) findViewById(R.id.login_errorMessage);
        // The cast requires the manifest's application class to be ScreenConf. Any other class
        // makes this line throw ClassCastException, and the screen fails to open.
        sc = (ScreenConf) getApplication();
        final View btWiFI = findViewById(R.id.btWifi);
        // Hidden from the start, and no other code in this class shows it again.
        btWiFI.setVisibility(View.GONE);
        // Runs before the discovery broadcast and before any login step reads or overwrites the
        // server IP through setServerip.
        sc.refreshServerIp();
        // Broadcast a discovery request to the centrals on the local network
        try {
            // Sends "[HELLO]" to port 5001 at the subnet broadcast address, with this activity as
            // receiver so replies reach onReceive. The failures caught below, such as a missing
            // Wi-Fi service or DHCP data, are swallowed. No list of centrals appears, but typing
            // an IP and logging in still works.
            UdpSender s = new UdpSender("[HELLO]",getBroadcastAddress(),5001,this);
            s.execute();
        } catch (NullPointerException npne) {

        } catch (StringIndexOutOfBoundsException sioobe) {

        } catch (IOException ioe) {

        }

    }

    /**
     * Adds nothing to the default resume. Discovery is started only by onCreate and then kept
     * going by the chain that onReceive schedules.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Works out the broadcast address of the current Wi-Fi subnet from the DHCP lease and returns
     * it as dotted text without the leading slash. It is called on the UI thread from onCreate and
     * on the timer's thread from the rediscovery task.
     */
    String getBroadcastAddress() throws IOException {
        WifiManager wifi = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // DhcpInfo packs each address into an int with the first octet in the lowest byte. That is
        // why the loop below reads bytes starting from the low end.
        DhcpInfo dhcp = wifi.getDhcpInfo();
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;

        byte[] quads = new byte[4];
        // Splits the int low byte first. For 0xFF01A8C0 this gives 0xC0, 0xA8, 0x01 and 0xFF, that
        // is 192, 168, 1 and 255, so quads ends up in normal address order.
        for (int k = 0; k < 4; k++) {
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        }
        return InetAddress.getByAddress(quads).toString().substring(1);

    }

    /**
     * Enters demonstration mode without contacting any central. It fills ScreenConf with a
     * built-in configuration, marks the session as a logged-in demo and opens HomeActivity in
     * place of the login screen.
     */
    public void demoPress(View view) {
        // Parsed demo configuration. Its one top-level entry is replaced by the room list before
        // it is handed to ScreenConf.
        JSONObject arqconf;
        String demo = "{" +
                "   \"0.0.0.0\": {" +
                "      \"nome\": \"Demonstração\"," +
                "\"versao\": \"1.0.4\"," +
                "      \"ambientes\": [" +
                "         {" +
                "            \"nome\": \"Sala de Estar\"," +
                "            \"icone\": \"icon|icon1\"," +
                "            \"cenarios\": [" +
                "               {" +
                "                  \"nome\": \"Jantar\"," +
                "                  \"comando\": \"{Cenário 1}\"" +
                "               }," +
                "               {" +
                "                  \"nome\": \"Festa\"," +
                "                  \"comando\": \"{Cenário 2}\"" +
                "               }," +
                "               {" +
                "                  \"nome\": \"Frio\"," +
                "                  \"comando\": \"{Cenário 3}\"" +
                "               }," +
                "               {" +
                "                  \"nome\": \"Romance\"," +
                "                  \"comando\": \"{Cenário 4}\"" +
                "               }," +
                "               {" +
                "                  \"nome\": \"Cinema\"," +
                "                  \"comando\": \"{Cenário 5}\"" +
                "               }," +
                "               {" +
                "                  \"nome\": \"Sair\"," +
                "                  \"comando\": \"{Cenário 6}\"" +
                "               }" +
                "            ]," +
                "            \"configs\": {" +
                "               \"iluminacao\": {" +
                "                  \"01\": {" +
                "                     \"rotulo\": \"Dimmer 1\"," +
                "                     \"tipo\": \"dimmer\"," +
                "                     \"modo\": \"DIM\"," +
                "                     \"comando\": \"NOACTION\"," +
                "                     \"comandoINVERT\": \"NOACTION\"," +
                "                     \"comandoON\": \"[SEND: TO DIMMER1; ACTION INTENSITY; CANAL 1;VALUE *VALOR*]\"," +
                "                     \"comandoOFF\": \"NOACTION\"" +
                "                  }," +
                "                  \"02\": {" +
                "                     \"rotulo\": \"Dimmer 2\"," +
                "                     \"tipo\": \"dimmer\"," +
                "                     \"modo\": \"DIM\"," +
                "                     \"comando\": \"NOACTION\"," +
                "                     \"comandoINVERT\": \"NOACTION\"," +
                "                     \"comandoON\": \"[SEND: TO DIMMER3; ACTION INTENSITY; CANAL 2;VALUE *VALOR*]\"," +
                "                     \"comandoOFF\": \"NOACTION\"" +
                "                  }," +
                "                  \"03\": {" +
                "                     \"rotulo\": \"Dimmer 3\"," +
                "                     \"tipo\": \"dimmer\"," +
                "                     \"modo\": \"DIM\"," +
                "                     \"comando\": \"NOACTION\"," +
                "                     \"comandoINVERT\": \"NOACTION\"," +
                "                     \"comandoON\": \"[SEND: TO DIMMER2; ACTION INTENSITY; CANAL 1;VALUE *VALOR*]\"," +
                "                     \"comandoOFF\": \"NOACTION\"" +
                "                  }" +
                "               }," +
                "               \"rgb\": {" +
                "                  \"01\": {" +
                "\"rotulo\": \"RGB\"," +
                "\"comandoOFF\": \"NOACTION\"," +
                "\"comandoSET\": \"NOACTION\"," +
                "\"comandoFLASH\": \"NOACTION\"," +
                "\"comandoFADE\": \"NOACTION\"," +
                "\"comandoSUAVE\": \"NOACTION\"," +
                "\"comandoNORMAL\": \"NOACTION\"," +
                "\"comandoRED\": \"NOACTION\"," +
                "\"comandoBLUE\": \"NOACTION\"," +
                "\"comandoGREEN\": \"NOACTION\"" +
                "                  }" +
                "               }," +
                "               \"arcondicionado\": {" +
                "                  \"01\": {" +
                "                     \"canal\": \"1\"," +
                "                     \"comandoPOWERON\": \"NOACTION\"," +
                "                     \"comandoPOWEROFF\": \"NOACTION\"," +
                "                     \"comandoAUTO\": \"NOACTION\"," +
                "                     \"comandoVENTILADOR\": \"NOACTION\"," +
                "                     \"comandoDIRECAO\": \"NOACTION\"," +
                "                     \"comandoSWING\": \"NOACTION\"," +
                "                     \"comandoTEMP1\": \"NOACTION\"," +
                "                     \"rotuloTEMP1\": \"16\"," +
                "                     \"comandoTEMP2\": \"NOACTION\"," +
                "                     \"rotuloTEMP2\": \"18\"," +
                "                     \"comandoTEMP3\": \"NOACTION\"," +
                "                     \"rotuloTEMP3\": \"20\"," +
                "                     \"comandoTEMP4\": \"NOACTION\"," +
                "                     \"rotuloTEMP4\": \"22\"," +
                "                     \"comandoTEMP5\": \"NOACTION\"," +
                "                     \"rotuloTEMP5\": \"24\"," +
                "                     \"comandoTEMP6\": \"NOACTION\"," +
                "                     \"rotuloTEMP6\": \"26\"" +
                "                  }," +
                "                  \"02\": {" +
                "                     \"canal\": \"2\"," +
                "                     \"comandoPOWERON\": \"NOACTION\"," +
                "                     \"comandoPOWEROFF\": \"NOACTION\"," +
                "                     \"comandoAUTO\": \"NOACTION\"," +
                "                     \"comandoVENTILADOR\": \"NOACTION\"," +
                "                     \"comandoDIRECAO\": \"NOACTION\"," +
                "                     \"comandoSWING\": \"NOACTION\"," +
                "                     \"comandoTEMP1\": \"NOACTION\"," +
                "                     \"rotuloTEMP1\": \"16\"," +
                "                     \"comandoTEMP2\": \"NOACTION\"," +
                "                     \"rotuloTEMP2\": \"18\"," +
                "                     \"comandoTEMP3\": \"NOACTION\"," +
                "                     \"rotuloTEMP3\": \"20\"," +
                "                     \"comandoTEMP4\": \"NOACTION\"," +
                "                     \"rotuloTEMP4\": \"22\"," +
                "                     \"comandoTEMP5\": \"NOACTION\"," +
                "                     \"rotuloTEMP5\": \"24\"," +
                "                     \"comandoTEMP6\": \"NOACTION\"," +
                "                     \"rotuloTEMP6\": \"26\"" +
                "                  }" +
                "               }," +
                "               \"\": [" +
                "               ]," +
                "               \"tv\": {" +
                "                  \"comandoINFO\": \"NOACTION\"," +
                "                  \"comandoPOWER\": \"NOACTION\"," +
                "                  \"comandoVOL+\": \"NOACTION\"," +
                "                  \"comandoVOL-\": \"NOACTION\"," +
                "                  \"comandoMUTE\": \"NOACTION\"," +
                "                  \"comandoCH+\": \"NOACTION\"," +
                "                  \"comandoCH-\": \"NOACTION\"," +
                "                  \"comandoSETUP\": \"NOACTION\"," +
                "                  \"comandoSETDOWN\": \"NOACTION\"," +
                "                  \"comandoSETRIGHT\": \"NOACTION\"," +
                "                  \"comandoSETLEFT\": \"NOACTION\"," +
                "                  \"comandoENTER\": \"NOACTION\"," +
                "                  \"comandoMENU\": \"NOACTION\"," +
                "                  \"comandoEXIT\": \"NOACTION\"," +
                "                  \"comandoRETURN\": \"NOACTION\"," +
                "                  \"comandoTOOLS\": \"NOACTION\"," +
                "                  \"comandoSOURCE\": \"NOACTION\"," +
                "                  \"comandoGUIDE\": \"NOACTION\"," +
                "                  \"comandoCH0\": \"NOACTION\"," +
                "                  \"comandoCH1\": \"NOACTION\"," +
                "                  \"comandoCH2\": \"NOACTION\"," +
                "                  \"comandoCH3\": \"NOACTION\"," +
                "                  \"comandoCH4\": \"NOACTION\"," +
                "                  \"comandoCH5\": \"NOACTION\"," +
                "                  \"comandoCH6\": \"NOACTION\"," +
                "                  \"comandoCH7\": \"NOACTION\"," +
                "                  \"comandoCH8\": \"NOACTION\"," +
                "                  \"comandoCH9\": \"NOACTION\"," +
                "                  \"comandoRED\": \"NOACTION\"," +
                "                  \"comandoYELLOW\": \"NOACTION\"," +
                "                  \"comandoBLUE\": \"NOACTION\"," +
                "                  \"comandoGREEN\": \"NOACTION\"," +
                "                  \"emissorasTV\": [" +
                "                  ]" +
                "               }," +
                "               \"cabosat\": {" +
                "                  \"comandoPOWER\": \"NOACTION\"," +
                "                  \"comandoVOL+\": \"NOACTION\"," +
                "                  \"comandoVOL-\": \"NOACTION\"," +
                "                  \"comandoMUTE\": \"NOACTION\"," +
                "                  \"comandoCH+\": \"NOACTION\"," +
                "                  \"comandoCH-\": \"NOACTION\"," +
                "                  \"comandoSETUP\": \"NOACTION\"," +
                "                  \"comandoSETDOWN\": \"NOACTION\"," +
                "                  \"comandoSETRIGHT\": \"NOACTION\"," +
                "                  \"comandoSETLEFT\": \"NOACTION\"," +
                "                  \"comandoENTER\": \"NOACTION\"," +
                "                  \"comandoMENU\": \"NOACTION\"," +
                "                  \"comandoMAIS\": \"NOACTION\"," +
                "                  \"comandoRETURN\": \"NOACTION\"," +
                "                  \"comandoTOOLS\": \"NOACTION\"," +
                "                  \"comandoSOURCE\": \"NOACTION\"," +
                "                  \"comandoINFO\": \"NOACTION\"," +
                "                  \"comandoCINE_SKY\": \"NOACTION\"," +
                "                  \"comandoGUIA\": \"NOACTION\"," +
                "                  \"comandoCH0\": \"NOACTION\"," +
                "                  \"comandoCH1\": \"NOACTION\"," +
                "                  \"comandoCH2\": \"NOACTION\"," +
                "                  \"comandoCH3\": \"NOACTION\"," +
                "                  \"comandoCH4\": \"NOACTION\"," +
                "                  \"comandoCH5\": \"NOACTION\"," +
                "                  \"comandoCH6\": \"NOACTION\"," +
                "                  \"comandoCH7\": \"NOACTION\"," +
                "                  \"comandoCH8\": \"NOACTION\"," +
                "                  \"comandoCH9\": \"NOACTION\"," +
                "                  \"comandoRED\": \"NOACTION\"," +
                "                  \"comandoYELLOW\": \"NOACTION\"," +
                "                  \"comandoBLUE\": \"NOACTION\"," +
                "                  \"comandoGREEN\": \"NOACTION\"" +
                "               }" +
                "            }" +
                "         }," +
                "         {" +
                "            \"nome\": \"Sala de Jantar\"," +
                "            \"icone\": \"icon|icon2\"," +
                "            \"cenarios\": [" +
                "               {" +
                "                  \"nome\": \"Iluminação\"," +
                "                  \"comando\": \"{Cenário 1}\"" +
                "               }," +
                "               {" +
                "                  \"nome\": \"Dicróica\"," +
                "                  \"comando\": \"{Cenário 2}\"" +
                "               }," +
                "               {" +
                "                  \"nome\": \"Frio\"," +
                "                  \"comando\": \"{Cenário 3}\"" +
                "               }," +
                "               {" +
                "                  \"nome\": \"Frio e Iluminação\"," +
                "                  \"comando\": \"{Cenário 4}\"" +
                "               }," +
                "               {" +
                "                  \"nome\": \"Sem Frio\"," +
                "                  \"comando\": \"{Cenário 5}\"" +
                "               }," +
                "               {" +
                "                  \"nome\": \"Sair\"," +
                "                  \"comando\": \"{Cenário 6}\"" +
                "               }" +
                "            ]," +
                "            \"configs\": {" +
                "               \"iluminacao\": {" +
                "                  \"01\": {" +
                "                     \"rotulo\": \"Campainha\"," +
                "                     \"tipo\": \"relay\"," +
                "                     \"modo\": \"PULSE\"," +
                "                     \"comandoON\": \"[SEND: TO RELAY1; ACTION ON; CANAL 1]\"," +
                "                     \"comandoOFF\": \"NOACTION\"," +
                "                     \"comandoINVERT\": \"NOACTION\"," +
                "                     \"comandoPULSE\": \"NOACTION\"" +
                "                  }," +
                "                  \"02\": {" +
                "                     \"rotulo\": \"Luz Ambiente 2\"," +
                "                     \"tipo\": \"relay\"," +
                "                     \"modo\": \"ONOFF\"," +
                "                     \"comandoON\": \"[SEND: TO RELAY1; ACTION ON; CANAL 2]\"," +
                "                     \"comandoOFF\": \"NOACTION\"," +
                "                     \"comandoINVERT\": \"NOACTION\"," +
                "                     \"comandoPULSE\": \"NOACTION\"" +
                "                  }," +
                "                  \"03\": {" +
                "                     \"rotulo\": \"Dimmer 4\"," +
                "                     \"tipo\": \"dimmer\"," +
                "                     \"modo\": \"DIM\"," +
                "                     \"comando\": \"NOACTION\"," +
                "                     \"comandoINVERT\": \"NOACTION\"," +
                "                     \"comandoON\": \"[SEND: TO DIMMER2; ACTION INTENSITY; CANAL 2;VALUE *VALOR*]\"," +
                "                     \"comandoOFF\": \"NOACTION\"" +
                "                  }" +
                "               }," +
                "               \"rgb\": {" +
                "                  \"01\": {" +
                "\"rotulo\": \"RGB\"," +
                "\"comandoOFF\": \"NOACTION\"," +
                "\"comandoSET\": \"NOACTION\"," +
                "\"comandoFLASH\": \"NOACTION\"," +
                "\"comandoFADE\": \"NOACTION\"," +
                "\"comandoSUAVE\": \"NOACTION\"," +
                "\"comandoNORMAL\": \"NOACTION\"," +
                "\"comandoRED\": \"NOACTION\"," +
                "\"comandoBLUE\": \"NOACTION\"," +
                "\"comandoGREEN\": \"NOACTION\"" +
                "                  }" +
                "               }," +
                "               \"arcondicionado\": {" +
                "                  \"01\": {" +
                "                     \"canal\": \"1\"," +
                "                     \"comandoPOWERON\": \"NOACTION\"," +
                "                     \"comandoPOWEROFF\": \"NOACTION\"," +
                "                     \"comandoAUTO\": \"NOACTION\"," +
                "                     \"comandoVENTILADOR\": \"NOACTION\"," +
                "                     \"comandoDIRECAO\": \"NOACTION\"," +
                "                     \"comandoSWING\": \"NOACTION\"," +
                "                     \"comandoTEMP1\": \"NOACTION\"," +
                "                     \"rotuloTEMP1\": \"16\"," +
                "                     \"comandoTEMP2\": \"NOACTION\"," +
                "                     \"rotuloTEMP2\": \"18\"," +
                "                     \"comandoTEMP3\": \"NOACTION\"," +
                "                     \"rotuloTEMP3\": \"20\"," +
                "                     \"comandoTEMP4\": \"NOACTION\"," +
                "                     \"rotuloTEMP4\": \"22\"," +
                "                     \"comandoTEMP5\": \"NOACTION\"," +
                "                     \"rotuloTEMP5\": \"24\"," +
                "                     \"comandoTEMP6\": \"NOACTION\"," +
                "                     \"rotuloTEMP6\": \"26\"" +
                "                  }," +
                "                  \"02\": {" +
                "                     \"canal\": \"2\"," +
                "                     \"comandoPOWERON\": \"NOACTION\"," +
                "                     \"comandoPOWEROFF\": \"NOACTION\"," +
                "                     \"comandoAUTO\": \"NOACTION\"," +
                "                     \"comandoVENTILADOR\": \"NOACTION\"," +
                "                     \"comandoDIRECAO\": \"NOACTION\"," +
                "                     \"comandoSWING\": \"NOACTION\"," +
                "                     \"comandoTEMP1\": \"NOACTION\"," +
                "                     \"rotuloTEMP1\": \"16\"," +
                "                     \"comandoTEMP2\": \"NOACTION\"," +
                "                     \"rotuloTEMP2\": \"18\"," +
                "                     \"comandoTEMP3\": \"NOACTION\"," +
                "                     \"rotuloTEMP3\": \"20\"," +
                "                     \"comandoTEMP4\": \"NOACTION\"," +
                "                     \"rotuloTEMP4\": \"22\"," +
                "                     \"comandoTEMP5\": \"NOACTION\"," +
                "                     \"rotuloTEMP5\": \"24\"," +
                "                     \"comandoTEMP6\": \"NOACTION\"," +
                "                     \"rotuloTEMP6\": \"26\"" +
                "                  }" +
                "               }," +
                "               \"\": [" +
                "               ]," +
                "               \"tv\": {" +
                "                  \"comandoINFO\": \"NOACTION\"," +
                "                  \"comandoPOWER\": \"NOACTION\"," +
                "                  \"comandoVOL+\": \"NOACTION\"," +
                "                  \"comandoVOL-\": \"NOACTION\"," +
                "                  \"comandoMUTE\": \"NOACTION\"," +
                "                  \"comandoCH+\": \"NOACTION\"," +
                "                  \"comandoCH-\": \"NOACTION\"," +
                "                  \"comandoSETUP\": \"NOACTION\"," +
                "                  \"comandoSETDOWN\": \"NOACTION\"," +
                "                  \"comandoSETRIGHT\": \"NOACTION\"," +
                "                  \"comandoSETLEFT\": \"NOACTION\"," +
                "                  \"comandoENTER\": \"NOACTION\"," +
                "                  \"comandoMENU\": \"NOACTION\"," +
                "                  \"comandoEXIT\": \"NOACTION\"," +
                "                  \"comandoRETURN\": \"NOACTION\"," +
                "                  \"comandoTOOLS\": \"NOACTION\"," +
                "                  \"comandoSOURCE\": \"NOACTION\"," +
                "                  \"comandoGUIDE\": \"NOACTION\"," +
                "                  \"comandoCH0\": \"NOACTION\"," +
                "                  \"comandoCH1\": \"NOACTION\"," +
                "                  \"comandoCH2\": \"NOACTION\"," +
                "                  \"comandoCH3\": \"NOACTION\"," +
                "                  \"comandoCH4\": \"NOACTION\"," +
                "                  \"comandoCH5\": \"NOACTION\"," +
                "                  \"comandoCH6\": \"NOACTION\"," +
                "                  \"comandoCH7\": \"NOACTION\"," +
                "                  \"comandoCH8\": \"NOACTION\"," +
                "                  \"comandoCH9\": \"NOACTION\"," +
                "                  \"comandoRED\": \"NOACTION\"," +
                "                  \"comandoYELLOW\": \"NOACTION\"," +
                "                  \"comandoBLUE\": \"NOACTION\"," +
                "                  \"comandoGREEN\": \"NOACTION\"," +
                "                  \"emissorasTV\": [" +
                "                  ]" +
                "               }" +
                "            }" +
                "         }," +
                "         {" +
                "            \"nome\": \"Quarto de Casal\"," +
                "            \"icone\": \"icon|icon3\"," +
                "            \"cenarios\": [" +
                "               {" +
                "                  \"nome\": \"Iluminação\"," +
                "                  \"comando\": \"{Cenário 1}\"" +
                "               }," +
                "               {" +
                "                  \"nome\": \"Pernumbra\"," +
                "                  \"comando\": \"{Cenário 2}\"" +
                "               }," +
                "               {" +
                "                  \"nome\": \"Frio\"," +
                "                  \"comando\": \"{Cenário 3}\"" +
                "               }," +
                "               {" +
                "                  \"nome\": \"tv\"," +
                "                  \"comando\": \"{Cenário 4}\"" +
                "               }," +
                "               {" +
                "                  \"nome\": \"Leitura\"," +
                "                  \"comando\": \"{Cenário 5}\"" +
                "               }," +
                "               {" +
                "                  \"nome\": \"Dormir\"," +
                "                  \"comando\": \"{Cenário 6}\"" +
                "               }" +
                "            ]," +
                "            \"configs\": {" +
                "               \"iluminacao\": {" +
                "                  \"01\": {" +
                "                     \"rotulo\": \"Campainha\"," +
                "                     \"tipo\": \"relay\"," +
                "                     \"modo\": \"PULSE\"," +
                "                     \"comandoON\": \"[SEND: TO RELAY2; ACTION ON; CANAL 1]\"," +
                "                     \"comandoOFF\": \"NOACTION\"," +
                "                     \"comandoINVERT\": \"NOACTION\"," +
                "                     \"comandoPULSE\": \"NOACTION\"" +
                "                  }," +
                "                  \"02\": {" +
                "                     \"rotulo\": \"Luz Ambiente 3\"," +
                "                     \"tipo\": \"relay\"," +
                "                     \"modo\": \"ONOFF\"," +
                "                     \"comandoON\": \"[SEND: TO RELAY2; ACTION ON; CANAL 2]\"," +
                "                     \"comandoOFF\": \"NOACTION\"," +
                "                     \"comandoINVERT\": \"NOACTION\"," +
                "                     \"comandoPULSE\": \"NOACTION\"" +
                "                  }," +
                "                  \"03\": {" +
                "                     \"rotulo\": \"Dimmer 5\"," +
                "                     \"tipo\": \"dimmer\"," +
                "                     \"modo\": \"DIM\"," +
                "                     \"comando\": \"NOACTION\"," +
                "                     \"comandoINVERT\": \"NOACTION\"," +
                "                     \"comandoON\": \"[SEND: TO DIMMER3; ACTION INTENSITY; CANAL 1;VALUE *VALOR*]\"," +
                "                     \"comandoOFF\": \"NOACTION\"" +
                "                  }" +
                "               }," +
                "               \"rgb\": {" +
                "                  \"01\": {" +
                "\"rotulo\": \"RGB\"," +
                "\"comandoOFF\": \"NOACTION\"," +
                "\"comandoSET\": \"NOACTION\"," +
                "\"comandoFLASH\": \"NOACTION\"," +
                "\"comandoFADE\": \"NOACTION\"," +
                "\"comandoSUAVE\": \"NOACTION\"," +
                "\"comandoNORMAL\": \"NOACTION\"," +
                "\"comandoRED\": \"NOACTION\"," +
                "\"comandoBLUE\": \"NOACTION\"," +
                "\"comandoGREEN\": \"NOACTION\"" +
                "                  }" +
                "               }," +
                "               \"arcondicionado\": {" +
                "                  \"01\": {" +
                "                     \"canal\": \"1\"," +
                "                     \"comandoPOWERON\": \"NOACTION\"," +
                "                     \"comandoPOWEROFF\": \"NOACTION\"," +
                "                     \"comandoAUTO\": \"NOACTION\"," +
                "                     \"comandoVENTILADOR\": \"NOACTION\"," +
                "                     \"comandoDIRECAO\": \"NOACTION\"," +
                "                     \"comandoSWING\": \"NOACTION\"," +
                "                     \"comandoTEMP1\": \"NOACTION\"," +
                "                     \"rotuloTEMP1\": \"16\"," +
                "                     \"comandoTEMP2\": \"NOACTION\"," +
                "                     \"rotuloTEMP2\": \"18\"," +
                "                     \"comandoTEMP3\": \"NOACTION\"," +
                "                     \"rotuloTEMP3\": \"20\"," +
                "                     \"comandoTEMP4\": \"NOACTION\"," +
                "                     \"rotuloTEMP4\": \"22\"," +
                "                     \"comandoTEMP5\": \"NOACTION\"," +
                "                     \"rotuloTEMP5\": \"24\"," +
                "                     \"comandoTEMP6\": \"NOACTION\"," +
                "                     \"rotuloTEMP6\": \"26\"" +
                "                  }," +
                "                  \"02\": {" +
                "                     \"canal\": \"2\"," +
                "                     \"comandoPOWERON\": \"NOACTION\"," +
                "                     \"comandoPOWEROFF\": \"NOACTION\"," +
                "                     \"comandoAUTO\": \"NOACTION\"," +
                "                     \"comandoVENTILADOR\": \"NOACTION\"," +
                "                     \"comandoDIRECAO\": \"NOACTION\"," +
                "                     \"comandoSWING\": \"NOACTION\"," +
                "                     \"comandoTEMP1\": \"NOACTION\"," +
                "                     \"rotuloTEMP1\": \"16\"," +
                "                     \"comandoTEMP2\": \"NOACTION\"," +
                "                     \"rotuloTEMP2\": \"18\"," +
                "                     \"comandoTEMP3\": \"NOACTION\"," +
                "                     \"rotuloTEMP3\": \"20\"," +
                "                     \"comandoTEMP4\": \"NOACTION\"," +
                "                     \"rotuloTEMP4\": \"22\"," +
                "                     \"comandoTEMP5\": \"NOACTION\"," +
                "                     \"rotuloTEMP5\": \"24\"," +
                "                     \"comandoTEMP6\": \"NOACTION\"," +
                "                     \"rotuloTEMP6\": \"26\"" +
                "                  }" +
                "               }," +
                "               \"\": [" +
                "               ]," +
                "               \"tv\": {" +
                "                  \"comandoINFO\": \"NOACTION\"," +
                "                  \"comandoPOWER\": \"NOACTION\"," +
                "                  \"comandoVOL+\": \"NOACTION\"," +
                "                  \"comandoVOL-\": \"NOACTION\"," +
                "                  \"comandoMUTE\": \"NOACTION\"," +
                "                  \"comandoCH+\": \"NOACTION\"," +
                "                  \"comandoCH-\": \"NOACTION\"," +
                "                  \"comandoSETUP\": \"NOACTION\"," +
                "                  \"comandoSETDOWN\": \"NOACTION\"," +
                "                  \"comandoSETRIGHT\": \"NOACTION\"," +
                "                  \"comandoSETLEFT\": \"NOACTION\"," +
                "                  \"comandoENTER\": \"NOACTION\"," +
                "                  \"comandoMENU\": \"NOACTION\"," +
                "                  \"comandoEXIT\": \"NOACTION\"," +
                "                  \"comandoRETURN\": \"NOACTION\"," +
                "                  \"comandoTOOLS\": \"NOACTION\"," +
                "                  \"comandoSOURCE\": \"NOACTION\"," +
                "                  \"comandoGUIDE\": \"NOACTION\"," +
                "                  \"comandoCH0\": \"NOACTION\"," +
                "                  \"comandoCH1\": \"NOACTION\"," +
                "                  \"comandoCH2\": \"NOACTION\"," +
                "                  \"comandoCH3\": \"NOACTION\"," +
                "                  \"comandoCH4\": \"NOACTION\"," +
                "                  \"comandoCH5\": \"NOACTION\"," +
                "                  \"comandoCH6\": \"NOACTION\"," +
                "                  \"comandoCH7\": \"NOACTION\"," +
                "                  \"comandoCH8\": \"NOACTION\"," +
                "                  \"comandoCH9\": \"NOACTION\"," +
                "                  \"comandoRED\": \"NOACTION\"," +
                "                  \"comandoYELLOW\": \"NOACTION\"," +
                "                  \"comandoBLUE\": \"NOACTION\"," +
                "                  \"comandoGREEN\": \"NOACTION\"," +
                "                  \"emissorasTV\": [" +
                "                  ]" +
                "               }," +
                "               \"cabosat\": {" +
                "                  \"comandoPOWER\": \"NOACTION\"," +
                "                  \"comandoVOL+\": \"NOACTION\"," +
                "                  \"comandoVOL-\": \"NOACTION\"," +
                "                  \"comandoMUTE\": \"NOACTION\"," +
                "                  \"comandoCH+\": \"NOACTION\"," +
                "                  \"comandoCH-\": \"NOACTION\"," +
                "                  \"comandoSETUP\": \"NOACTION\"," +
                "                  \"comandoSETDOWN\": \"NOACTION\"," +
                "                  \"comandoSETRIGHT\": \"NOACTION\"," +
                "                  \"comandoSETLEFT\": \"NOACTION\"," +
                "                  \"comandoENTER\": \"NOACTION\"," +
                "                  \"comandoMENU\": \"NOACTION\"," +
                "                  \"comandoMAIS\": \"NOACTION\"," +
                "                  \"comandoRETURN\": \"NOACTION\"," +
                "                  \"comandoTOOLS\": \"NOACTION\"," +
                "                  \"comandoSOURCE\": \"NOACTION\"," +
                "                  \"comandoINFO\": \"NOACTION\"," +
                "                  \"comandoCINE_SKY\": \"NOACTION\"," +
                "                  \"comandoGUIA\": \"NOACTION\"," +
                "                  \"comandoCH0\": \"NOACTION\"," +
                "                  \"comandoCH1\": \"NOACTION\"," +
                "                  \"comandoCH2\": \"NOACTION\"," +
                "                  \"comandoCH3\": \"NOACTION\"," +
                "                  \"comandoCH4\": \"NOACTION\"," +
                "                  \"comandoCH5\": \"NOACTION\"," +
                "                  \"comandoCH6\": \"NOACTION\"," +
                "                  \"comandoCH7\": \"NOACTION\"," +
                "                  \"comandoCH8\": \"NOACTION\"," +
                "                  \"comandoCH9\": \"NOACTION\"," +
                "                  \"comandoRED\": \"NOACTION\"," +
                "                  \"comandoYELLOW\": \"NOACTION\"," +
                "                  \"comandoBLUE\": \"NOACTION\"," +
                "                  \"comandoGREEN\": \"NOACTION\"" +
                "               }" +
                "            }" +
                "         }," +
                "         {" +
                "            \"nome\": \"Cinema\"," +
                "            \"icone\": \"icon|icon9\"," +
                "            \"cenarios\": [" +
                "               {" +
                "                  \"nome\": \"Iluminação\"," +
                "                  \"comando\": \"{Cenário 1}\"" +
                "               }," +
                "               {" +
                "                  \"nome\": \"Frio\"," +
                "                  \"comando\": \"{Cenário 2}\"" +
                "               }," +
                "               {" +
                "                  \"nome\": \"Claridade\"," +
                "                  \"comando\": \"{Cenário 3}\"" +
                "               }," +
                "               {" +
                "                  \"nome\": \"Privado\"," +
                "                  \"comando\": \"{Cenário 4}\"" +
                "               }," +
                "               {" +
                "                  \"nome\": \"Cinema\"," +
                "                  \"comando\": \"{Cenário 5}\"" +
                "               }," +
                "               {" +
                "                  \"nome\": \"Dormir\"," +
                "                  \"comando\": \"{Cenário 6}\"" +
                "               }" +
                "            ]," +
                "            \"configs\": {" +
                "               \"iluminacao\": {" +
                "                  \"01\": {" +
                "                     \"rotulo\": \"Campainha\"," +
                "                     \"tipo\": \"relay\"," +
                "                     \"modo\": \"PULSE\"," +
                "                     \"comandoON\": \"[SEND: TO RELAY3; ACTION ON; CANAL 1]\"," +
                "                     \"comandoOFF\": \"NOACTION\"," +
                "                     \"comandoINVERT\": \"NOACTION\"," +
                "                     \"comandoPULSE\": \"NOACTION\"" +
                "                  }," +
                "                  \"02\": {" +
                "                     \"rotulo\": \"Luz Ambiente 4\"," +
                "                     \"tipo\": \"relay\"," +
                "                     \"modo\": \"ONOFF\"," +
                "                     \"comandoON\": \"[SEND: TO RELAY3; ACTION ON; CANAL 2]\"," +
                "                     \"comandoOFF\": \"NOACTION\"," +
                "                     \"comandoINVERT\": \"NOACTION\"," +
                "                     \"comandoPULSE\": \"NOACTION\"" +
                "                  }," +
                "                  \"03\": {" +
                "                     \"rotulo\": \"Dimmer 6\"," +
                "                     \"tipo\": \"dimmer\"," +
                "                     \"modo\": \"DIM\"," +
                "                     \"comando\": \"NOACTION\"," +
                "                     \"comandoINVERT\": \"NOACTION\"," +
                "                     \"comandoON\": \"[SEND: TO DIMMER3; ACTION INTENSITY; CANAL 2;VALUE *VALOR*]\"," +
                "                     \"comandoOFF\": \"NOACTION\"" +
                "                  }" +
                "               }," +
                "               \"rgb\": {" +
                "                  \"01\": {" +
                "\"rotulo\": \"RGB\"," +
                "\"comandoOFF\": \"NOACTION\"," +
                "\"comandoSET\": \"NOACTION\"," +
                "\"comandoFLASH\": \"NOACTION\"," +
                "\"comandoFADE\": \"NOACTION\"," +
                "\"comandoSUAVE\": \"NOACTION\"," +
                "\"comandoNORMAL\": \"NOACTION\"," +
                "\"comandoRED\": \"NOACTION\"," +
                "\"comandoBLUE\": \"NOACTION\"," +
                "\"comandoGREEN\": \"NOACTION\"" +
                "                  }" +
                "               }," +
                "               \"bluray\": {" +
                "               \"canal\": \"3\"," +
                "               \"comandoPOWER\": \"[NOACTION]\"," +
                "               \"comandoSOURCE\": \"[NOACTION]\"," +
                "               \"comandoEJECT\": \"[NOACTION]\"," +
                "               \"comandoVOL+\": \"[NOACTION]\"," +
                "               \"comandoVOL-\": \"[NOACTION]\"," +
                "               \"comandoCH+\": \"[NOACTION]\"," +
                "               \"comandoCH-\": \"[NOACTION]\"," +
                "               \"comandoSETUP\": \"[NOACTION]\"," +
                "               \"comandoSETDOWN\": \"[NOACTION]\"," +
                "               \"comandoSETRIGHT\": \"[NOACTION]\"," +
                "               \"comandoSETLEFT\": \"[NOACTION]\"," +
                "               \"comandoENTER\": \"[NOACTION]\"," +
                "               \"comandoEXIT\": \"[NOACTION]\"," +
                "               \"comandoRETURN\": \"[NOACTION]\"," +
                "               \"comandoTOOLS\": \"[NOACTION]\"," +
                "               \"comandoDISCMENU\": \"[NOACTION]\"," +
                "               \"comandoMENU\": \"[NOACTION]\"," +
                "               \"comandoAUDIO\": \"[NOACTION]\"," +
                "               \"comandoPLAY\": \"[NOACTION]\"," +
                "               \"comandoPAUSE\": \"[NOACTION]\"," +
                "               \"comandoSTOP\": \"[NOACTION]\"," +
                "               \"comandoNEXT\": \"[NOACTION]\"," +
                "               \"comandoPREVIOUS\": \"[NOACTION]\"," +
                "               \"comandoFOWARD\": \"[NOACTION]\"," +
                "               \"comandoREWIND\": \"[NOACTION]\"," +
                "               \"comandoCH0\": \"[NOACTION]\"," +
                "               \"comandoCH1\": \"[NOACTION]\"," +
                "               \"comandoCH2\": \"[NOACTION]\"," +
                "               \"comandoCH3\": \"[NOACTION]\"," +
                "               \"comandoCH4\": \"[NOACTION]\"," +
                "               \"comandoCH5\": \"[NOACTION]\"," +
                "               \"comandoCH6\": \"[NOACTION]\"," +
                "               \"comandoCH7\": \"[NOACTION]\"," +
                "               \"comandoCH8\": \"[NOACTION]\"," +
                "               \"comandoCH9\": \"[NOACTION]\"," +
                "               \"comandoRED\": \"[NOACTION]\"," +
                "               \"comandoYELLOW\": \"[NOACTION]\"," +
                "               \"comandoBLUE\": \"[NOACTION]\"," +
                "               \"comandoGREEN\": \"[NOACTION]\"" +
                "               }," +
                "            \"receiver\": {" +
                "               \"canal\": \"0\"," +
                "               \"comandoPOWER\": \"[NOACTION]\"," +
                "               \"comandoVIDEO1\": \"[NOACTION]\"," +
                "               \"comandoVIDEO2\": \"[NOACTION]\"," +
                "               \"comandoBD\": \"[NOACTION]\"," +
                "               \"comandoTV\": \"[NOACTION]\"," +
                "               \"comandoBLURAY\": \"[NOACTION]\"," +
                "               \"comandoCD|DVD\": \"[NOACTION]\"," +
                "               \"comandoSAT\": \"[NOACTION]\"," +
                "               \"comandoTUNER\": \"[NOACTION]\"," +
                "               \"comandoGAME\": \"[NOACTION]\"," +
                "               \"comandoVOL+\": \"[NOACTION]\"," +
                "               \"comandoVOL-\": \"[NOACTION]\"," +
                "               \"comandoMUTE\": \"[NOACTION]\"" +
                "            }," +
                "               \"arcondicionado\": {" +
                "                  \"01\": {" +
                "                     \"canal\": \"1\"," +
                "                     \"comandoPOWERON\": \"NOACTION\"," +
                "                     \"comandoPOWEROFF\": \"NOACTION\"," +
                "                     \"comandoAUTO\": \"NOACTION\"," +
                "                     \"comandoVENTILADOR\": \"NOACTION\"," +
                "                     \"comandoDIRECAO\": \"NOACTION\"," +
                "                     \"comandoSWING\": \"NOACTION\"," +
                "                     \"comandoTEMP1\": \"NOACTION\"," +
                "                     \"rotuloTEMP1\": \"16\"," +
                "                     \"comandoTEMP2\": \"NOACTION\"," +
                "                     \"rotuloTEMP2\": \"18\"," +
                "                     \"comandoTEMP3\": \"NOACTION\"," +
                "                     \"rotuloTEMP3\": \"20\"," +
                "                     \"comandoTEMP4\": \"NOACTION\"," +
                "                     \"rotuloTEMP4\": \"22\"," +
                "                     \"comandoTEMP5\": \"NOACTION\"," +
                "                     \"rotuloTEMP5\": \"24\"," +
                "                     \"comandoTEMP6\": \"NOACTION\"," +
                "                     \"rotuloTEMP6\": \"26\"" +
                "                  }," +
                "                  \"02\": {" +
                "                     \"canal\": \"1\"," +
                "                     \"comandoPOWERON\": \"NOACTION\"," +
                "                     \"comandoPOWEROFF\": \"NOACTION\"," +
                "                     \"comandoAUTO\": \"NOACTION\"," +
                "                     \"comandoVENTILADOR\": \"NOACTION\"," +
                "                     \"comandoDIRECAO\": \"NOACTION\"," +
                "                     \"comandoSWING\": \"NOACTION\"," +
                "                     \"comandoTEMP1\": \"NOACTION\"," +
                "                     \"rotuloTEMP1\": \"16\"," +
                "                     \"comandoTEMP2\": \"NOACTION\"," +
                "                     \"rotuloTEMP2\": \"18\"," +
                "                     \"comandoTEMP3\": \"NOACTION\"," +
                "                     \"rotuloTEMP3\": \"20\"," +
                "                     \"comandoTEMP4\": \"NOACTION\"," +
                "                     \"rotuloTEMP4\": \"22\"," +
                "                     \"comandoTEMP5\": \"NOACTION\"," +
                "                     \"rotuloTEMP5\": \"24\"," +
                "                     \"comandoTEMP6\": \"NOACTION\"," +
                "                     \"rotuloTEMP6\": \"26\"" +
                "                  }" +
                "               }," +
                "               \"\": [" +
                "               ]," +
                "               \"TV\": {" +
                "                  \"comandoINFO\": \"NOACTION\"," +
                "                  \"comandoPOWER\": \"NOACTION\"," +
                "                  \"comandoVOL+\": \"NOACTION\"," +
                "                  \"comandoVOL-\": \"NOACTION\"," +
                "                  \"comandoMUTE\": \"NOACTION\"," +
                "                  \"comandoCH+\": \"NOACTION\"," +
                "                  \"comandoCH-\": \"NOACTION\"," +
                "                  \"comandoSETUP\": \"NOACTION\"," +
                "                  \"comandoSETDOWN\": \"NOACTION\"," +
                "                  \"comandoSETRIGHT\": \"NOACTION\"," +
                "                  \"comandoSETLEFT\": \"NOACTION\"," +
                "                  \"comandoENTER\": \"NOACTION\"," +
                "                  \"comandoMENU\": \"NOACTION\"," +
                "                  \"comandoEXIT\": \"NOACTION\"," +
                "                  \"comandoRETURN\": \"NOACTION\"," +
                "                  \"comandoTOOLS\": \"NOACTION\"," +
                "                  \"comandoSOURCE\": \"NOACTION\"," +
                "                  \"comandoGUIDE\": \"NOACTION\"," +
                "                  \"comandoCH0\": \"NOACTION\"," +
                "                  \"comandoCH1\": \"NOACTION\"," +
                "                  \"comandoCH2\": \"NOACTION\"," +
                "                  \"comandoCH3\": \"NOACTION\"," +
                "                  \"comandoCH4\": \"NOACTION\"," +
                "                  \"comandoCH5\": \"NOACTION\"," +
                "                  \"comandoCH6\": \"NOACTION\"," +
                "                  \"comandoCH7\": \"NOACTION\"," +
                "                  \"comandoCH8\": \"NOACTION\"," +
                "                  \"comandoCH9\": \"NOACTION\"," +
                "                  \"comandoRED\": \"NOACTION\"," +
                "                  \"comandoYELLOW\": \"NOACTION\"," +
                "                  \"comandoBLUE\": \"NOACTION\"," +
                "                  \"comandoGREEN\": \"NOACTION\"," +
                "                  \"emissorasTV\": [" +
                "                  ]" +
                "               }," +
                "               \"cabosat\": {" +
                "                  \"comandoPOWER\": \"NOACTION\"," +
                "                  \"comandoVOL+\": \"NOACTION\"," +
                "                  \"comandoVOL-\": \"NOACTION\"," +
                "                  \"comandoMUTE\": \"NOACTION\"," +
                "                  \"comandoCH+\": \"NOACTION\"," +
                "                  \"comandoCH-\": \"NOACTION\"," +
                "                  \"comandoSETUP\": \"NOACTION\"," +
                "                  \"comandoSETDOWN\": \"NOACTION\"," +
                "                  \"comandoSETRIGHT\": \"NOACTION\"," +
                "                  \"comandoSETLEFT\": \"NOACTION\"," +
                "                  \"comandoENTER\": \"NOACTION\"," +
                "                  \"comandoMENU\": \"NOACTION\"," +
                "                  \"comandoMAIS\": \"NOACTION\"," +
                "                  \"comandoRETURN\": \"NOACTION\"," +
                "                  \"comandoTOOLS\": \"NOACTION\"," +
                "                  \"comandoSOURCE\": \"NOACTION\"," +
                "                  \"comandoINFO\": \"NOACTION\"," +
                "                  \"comandoCINE_SKY\": \"NOACTION\"," +
                "                  \"comandoGUIA\": \"NOACTION\"," +
                "                  \"comandoCH0\": \"NOACTION\"," +
                "                  \"comandoCH1\": \"NOACTION\"," +
                "                  \"comandoCH2\": \"NOACTION\"," +
                "                  \"comandoCH3\": \"NOACTION\"," +
                "                  \"comandoCH4\": \"NOACTION\"," +
                "                  \"comandoCH5\": \"NOACTION\"," +
                "                  \"comandoCH6\": \"NOACTION\"," +
                "                  \"comandoCH7\": \"NOACTION\"," +
                "                  \"comandoCH8\": \"NOACTION\"," +
                "                  \"comandoCH9\": \"NOACTION\"," +
                "                  \"comandoRED\": \"NOACTION\"," +
                "                  \"comandoYELLOW\": \"NOACTION\"," +
                "                  \"comandoBLUE\": \"NOACTION\"," +
                "                  \"comandoGREEN\": \"NOACTION\"" +
                "               }" +
                "            }" +
                "         }," +
                "         {" +
                "            \"nome\": \"Garagem\"," +
                "            \"icone\": \"icon|icon5\"," +
                "            \"cenarios\": [" +
                "               {" +
                "                  \"nome\": \"Iluminação\"," +
                "                  \"comando\": \"{Cenário 1}\"" +
                "               }," +
                "               {" +
                "                  \"nome\": \"Campainha\"," +
                "                  \"comando\": \"{Cenário 2}\"" +
                "               }," +
                "               {" +
                "                  \"nome\": \"Abrir Portão\"," +
                "                  \"comando\": \"{Cenário 3}\"" +
                "               }," +
                "               {" +
                "                  \"nome\": \"Fechar Portão\"," +
                "                  \"comando\": \"{Cenário 4}\"" +
                "               }," +
                "               {" +
                "                  \"nome\": \"Alarme\"," +
                "                  \"comando\": \"{Cenário 5}\"" +
                "               }," +
                "               {" +
                "                  \"nome\": \"Sair\"," +
                "                  \"comando\": \"{Cenário 6}\"" +
                "               }" +
                "            ]," +
                "            \"configs\": {" +
                "               \"iluminacao\": {" +
                "                  \"01\": {" +
                "                     \"rotulo\": \"Campainha\"," +
                "                     \"tipo\": \"relay\"," +
                "                     \"modo\": \"PULSE\"," +
                "                     \"comandoON\": \"[SEND: TO RELAY4; ACTION ON; CANAL 1]\"," +
                "                     \"comandoOFF\": \"NOACTION\"," +
                "                     \"comandoINVERT\": \"NOACTION\"," +
                "                     \"comandoPULSE\": \"NOACTION\"" +
                "                  }," +
                "                  \"02\": {" +
                "                     \"rotulo\": \"Luz Ambiente 5\"," +
                "                     \"tipo\": \"relay\"," +
                "                     \"modo\": \"ONOFF\"," +
                "                     \"comandoON\": \"[SEND: TO RELAY4; ACTION ON; CANAL 2]\"," +
                "                     \"comandoOFF\": \"NOACTION\"," +
                "                     \"comandoINVERT\": \"NOACTION\"," +
                "                     \"comandoPULSE\": \"NOACTION\"" +
                "                  }," +
                "                  \"03\": {" +
                "                     \"rotulo\": \"Dimmer 7\"," +
                "                     \"tipo\": \"dimmer\"," +
                "                     \"modo\": \"DIM\"," +
                "                     \"comando\": \"NOACTION\"," +
                "                     \"comandoINVERT\": \"NOACTION\"," +
                "                     \"comandoON\": \"[SEND: TO DIMMER4; ACTION INTENSITY; CANAL 1;VALUE *VALOR*]\"," +
                "                     \"comandoOFF\": \"NOACTION\"" +
                "                  }" +
                "               }," +
                "               \"rgb\": {" +
                "                  \"01\": {" +
                "\"rotulo\": \"RGB\"," +
                "\"comandoOFF\": \"NOACTION\"," +
                "\"comandoSET\": \"NOACTION\"," +
                "\"comandoFLASH\": \"NOACTION\"," +
                "\"comandoFADE\": \"NOACTION\"," +
                "\"comandoSUAVE\": \"NOACTION\"," +
                "\"comandoNORMAL\": \"NOACTION\"," +
                "\"comandoRED\": \"NOACTION\"," +
                "\"comandoBLUE\": \"NOACTION\"," +
                "\"comandoGREEN\": \"NOACTION\"" +
                "                  }" +
                "               }," +
                "               \"\": [" +
                "               ]" +
                "            }" +
                "         }" +
                "      ]" +
                "   }" +
                "}";

        sc.setServerip("0.0.0.0");
        // Marks the session as a demonstration that is already logged in. Both flags are set
        // before the parse below and stay set even when it fails.
        sc.setDemonstrationMode(true);
        sc.setDmmLogged(true);

        try {
            arqconf = new JSONObject(demo);
            arqconf.put("0.0.0.0",arqconf.getJSONObject("0.0.0.0").getJSONArray("ambientes"));
            // Re-parsing the serialised text gives ScreenConf a new object built from the string,
            // not the object edited just above.
            sc.setData(new JSONObject(arqconf.toString()));
            Intent i = new Intent(getApplicationContext(), HomeActivity.class);
            startActivity(i); 
            // finish removes the login screen from the back stack, so Back from HomeActivity does
            // not return here.
            finish();
        } catch (JSONException je) {
            // A malformed demo string only logs the stack trace. The user stays on the login
            // screen, with the demo flags already set.
            je.printStackTrace();
        }

    }

    /**
     * Opens the system Wi-Fi network picker through its intent action string. The user can join
     * another network there and come back to this screen.
     */
    public void openWifiSettings(View view) {
        startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
    }

    /**
     * First login step. It checks the credentials on a worker thread and on success hands over to
     * queryJSON on the UI thread. On an error reply or no reply it shows a message and closes the
     * progress dialog. On success the dialog stays open; semConexao or OKpressed closes it later.
     */
    public void performLogin(View view) {
        dialog = ProgressDialog.show(LoginActivity.this, "", "Carregando. Por favor aguarde...", true);
        // Non-cancelable, so Back cannot close the dialog while the login chain is running. Only
        // the steps that clear the field dismiss it.
        dialog.setCancelable(false);
        // loginUser waits on the network, so the request runs on a plain thread. Every change to
        // views goes back through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String ip = ipInput.getText().toString();
                final String username = usernameInput.getText().toString();
                final String password = passwordInput.getText().toString();
                final JSONObject loginInfo;
                String jsonMsg = null;
                // Set before the request so that queryJSON and LoadScreenJSON, which read
                // getServerip(0), use the typed IP. Any demonstration or logged-in flags from an
                // earlier demo session are cleared at the same time.
                sc.setServerip(ip);
                sc.setDemonstrationMode(false);
                sc.setDmmLogged(false);
                // Blocking call on this worker thread. A null or empty result means the central
                // gave no usable answer and leads to the generic connection message below.
                jsonMsg = UserFunctions.loginUser(username, password, ip);
                if (jsonMsg != null && !jsonMsg.isEmpty()) {
                    //Caso a resposta da central não seja vazia
                    try {
                        // The reply must contain a "login" object. A missing key or text that is
                        // not JSON goes to the catch below.
                        loginInfo = new JSONObject(jsonMsg).getJSONObject("login");
                        // Success needs both an id other than "-1" and a non-null "nome". A reply
                        // such as {"login":{"id":"-1","msg":"x"}} takes the error branch and shows
                        // x.
                        if(!"-1".equals(loginInfo.getString("id")) && ! loginInfo.isNull("nome")) {
                            //Bloco para quando o login é bem sucedido
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs on the UI thread with the progress dialog still
                                    // showing. queryJSON either opens the project dialog or calls
                                    // semConexao, which closes it.
                                    queryJSON(username);
                                }
                            });
                        } else {
                            //Bloco para mensagem de erro
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Shows the central's own message. If "msg" is absent, the
                                        // exception is logged, the old text stays, and the dialog
                                        // still closes below.
                                        errorTextView.setText(loginInfo.getString("msg"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    dialog.dismiss();
                                    dialog=null;
                                }
                            });
                        }
                    } catch (JSONException je) {
                        // Reply not parseable as the expected login object: the trace is logged
                        // and the dialog closed from this worker thread. No error text is set on
                        // this path.
                        je.printStackTrace();
                        dialog.dismiss();
                        dialog=null;
                    }
                } else {
                    //central não retornou informações
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Reached for both a null and an empty reply.
                            errorTextView.setText("Não foi possível conectar ao servidor, por favor verifique se o ip da central está correto.");
                            dialog.dismiss();
                            dialog=null;
                        }
                    });

                }
            }
        }).start();
        dialog.show();

    }

    /**
     * Cancels the timer, so no discovery broadcast fires after the activity is gone. An onReceive
     * that arrives later finds the timer cancelled, and its schedule call is caught there.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.timer.cancel();
    }

    /**
     * Second login step, run on the UI thread from performLogin. It fetches the user's project
     * list from ws-screenconf.php and shows it in LoadJSONScreenDialog, whose choice comes back
     * through OKpressed. Every failure ends in semConexao, which closes the progress dialog.
     */
    public void queryJSON(String user) {
        try {
            // execute().get() blocks until the task has a result. The IP comes from ScreenConf as
            // set in performLogin, and the user name is placed in the query string exactly as
            // typed.
            String projetos = new QueryJSON("http://" + sc.getServerip(0) + "/ws-screenconf.php?user=" + user).execute().get();
            // No list: the central stopped answering
            if (projetos == null) {
                semConexao();
                return;
            }
            // The dialog receives the raw reply text and this activity as its listener for the
            // choice.
            LoadJSONScreenDialog newFragment = LoadJSONScreenDialog.newInstance(this, projetos);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // Cancelable, so the user can back out of choosing a project.
            newFragment.setCancelable(true);
            ft.add(newFragment, null);
            // commitAllowingStateLoss does not throw when the activity's state has already been
            // saved, which can happen because this runs after a background reply.
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
            // Interruption, execution failures and any exception from the dialog setup all end the
            // same way as an empty reply.
            semConexao();
        }
    }

    // The central did not answer as expected: says so and ends the wait
    private void semConexao() {
        // Same text that performLogin shows when the first login gets no reply.
        errorTextView.setText("Não foi possível conectar ao servidor, por favor verifique se o ip da central está correto.");
        // A previous step may already have dismissed and cleared the dialog, so it is closed only
        // if it is still set.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Downloads the named project for the user, parses it and saves a copy in private storage. It
     * returns the parsed object, or null when the download or the parse fails. It blocks on the
     * network, so OKpressed calls it from its worker thread.
     */
    public JSONObject LoadScreenJSON(String projNome, String user) {

        String QResult = null;
        JSONObject arqconf=null;
        try {
            // Tries the web service first. The exact reply "erro" switches to the fallback below.
            QResult = new QueryJSON("http://" + sc.getServerip(0) + "/ws-getscreenconf.php?projnome=" + projNome + "&login=" + user).execute().get();
        // A null result makes equals throw NullPointerException here. That lands in the catch and
        // the method returns null.
        if (QResult.equals("erro")) {
            QResult = new QueryJSON("http://" + sc.getServerip(0) + "/screenconf/" + projNome + ".proj").execute().get();
            QResult = QResult.replace("serverip",sc.getServerip(0));
        }
        // Parsed before saving, so text that is not a JSON object returns null and nothing is
        // written to the file.
        arqconf = new JSONObject(QResult);
        } catch (Exception e) {
            e.printStackTrace();
            // The assignment above is the last step of the try, so arqconf is still null on every
            // path into this catch, and callers receive null.
            return arqconf;
        }
        FileOutputStream fos;
        try {
            // MODE_PRIVATE replaces any earlier screenconf.txt. The saved text is built by
            // ScreenConf.storedProject from the raw reply and the server IP, not from the parsed
            // object.
            fos = openFileOutput("screenconf.txt", Context.MODE_PRIVATE);
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            fos.write(ScreenConf.storedProject(QResult, sc.getServerip(0)).getBytes());
            fos.flush();
            fos.close();
        } catch (Exception e) {
            // A write failure is only logged. The parsed project is still returned and the login
            // carries on.
            e.printStackTrace();
        }
        return arqconf;
    }
    /**
     * Called with the project chosen in LoadJSONScreenDialog; null means nothing was selected. It
     * logs in again, downloads the project, stores the user and the central's settings, stops
     * discovery and moves on to HomeActivity, possibly after a storage permission prompt. The
     * network work runs on a worker thread and the rest on the UI thread.
     */
    @Override
    public void OKpressed(String nomeProjeto) {
        // The inputs are read again here rather than passed from performLogin, so they hold
        // whatever the fields contain when the choice is made.
        final String ip = ipInput.getText().toString();
        final String username = usernameInput.getText().toString();
        final String password = passwordInput.getText().toString();
        // No selection: a toast appears, the progress dialog closes, and the user stays on the
        // login screen to try again.
        if (nomeProjeto == null) {
            Toast.makeText(this,"Selecione uma das Opções",Toast.LENGTH_SHORT).show();
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }

        } else {
            // The login and the project's download wait on the network: they run off the UI thread,
            // and what follows them on it again
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Both calls block, one after the other. Failures in either one are checked
                    // only once the code is back on the UI thread.
                    final String jsonMsg = UserFunctions.loginUser(username, password, ip);
                    // nomeProjeto can be used inside this inner class because the parameter is
                    // never reassigned, which makes it effectively final.
                    final JSONObject arqconf = LoadScreenJSON(nomeProjeto,username);
                    // The checks, the database write, the dialog and the navigation below all run
                    // on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // No project or no login reply: the central stopped answering
                                if (arqconf == null || jsonMsg == null) {
                                    semConexao();
                                    return;
                                }
                                String nomeCentral;
                                try {
                                    nomeCentral = arqconf.getJSONObject(ip).getString("nome");
                                } catch (JSONException je) {
                                    nomeCentral = ip;
                                }
                                // Parses the second login reply. An invalid reply or a missing
                                // "login" object throws JSONException, which is treated below as a
                                // lost connection.
                                final JSONObject userInfo = new JSONObject(jsonMsg).getJSONObject("login");
                                errorTextView.setText("");
                                DatabaseHandler db = new DatabaseHandler(getApplicationContext());
                                // Runs right before addUser, so whatever logoutUser clears is gone
                                // before the new record is written.
                                UserFunctions.logoutUser(getApplicationContext());
                                // Stores the name, email, login, id, an empty string, the typed
                                // password, the IP and the central's name. A missing field throws
                                // JSONException while the arguments are read, before the record is
                                // written.
                                db.addUser(userInfo.getString("nome"), userInfo.getString("email"), userInfo.getString("usuario"), userInfo.getString("id"), "", password, ip,nomeCentral);
                                // Passes the parsed project and the IP to ScreenConf, with this
                                // activity as context.
                                sc.storeCentralSettings(LoginActivity.this, arqconf, ip);
                                // Closed here on success; the error paths close it through
                                // semConexao.
                                if (dialog != null) {
                                    dialog.dismiss();
                                    dialog = null;
                                }
                                int permission = ActivityCompat.checkSelfPermission(LoginActivity.this,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                // Stops further discovery broadcasts now that a central is chosen.
                                // A reply still in flight finds the timer cancelled, and its
                                // schedule attempt is caught in onReceive.
                                timer.cancel();
                                // Without storage permission, both the icon download and the move
                                // to HomeActivity wait for onRequestPermissionsResult.
                                if (permission != PackageManager.PERMISSION_GRANTED) {
                                    // We don't have permission so prompt the user
                                    ActivityCompat.requestPermissions(
                                            LoginActivity.this,
                                            HomeActivity.PERMISSIONS_STORAGE,
                                            REQUEST_EXTERNAL_STORAGE
                                    );

                                } else {
                                    //We already have permission, so go ahead.
                                    HomeActivity.LoadImageFromWebOperations("http://" + ip + "/centralicon/centralicon.png");
                                    Intent i = new Intent(getApplicationContext(), HomeActivity.class);
                                    startActivity(i);
                                    // Opens the home screen and removes the login screen from the
                                    // back stack.
                                    finish();

                                }
                            } catch (JSONException je) {
                                // A malformed login reply or a missing user field ends as a
                                // connection error. semConexao accepts a dialog that is already
                                // closed.
                                je.printStackTrace();
                                semConexao();
                            }
                        }
                    });
                }
            }).start();
        }

    }
    /**
     * Receives discovery replies as text, rebuilds the list of centrals from them and schedules
     * the next broadcast. A null message clears the list and returns before scheduling, so no
     * further broadcast goes out from this call.
     */
    @Override
    public void onReceive(String msg) {
        RadioGroup ipscrollcadastro = (RadioGroup) findViewById(R.id.ipscrollcadastro);
        // Cleared before the null check, so a null reply also empties the list. Each reply shows
        // only the centrals named in it.
        ipscrollcadastro.removeAllViews();
        if (msg == null) return;
        // Logs every raw reply under the DEBUG tag.
        Log.d("DEBUG", "MSG: " + msg);
        int startIndex, endIndex;
        String ip, hostname = null;
        String newmsg = null;
        // Each answer looks like "MYIP:<ip>]" or "MYIP:<ip>;<tag><hostname>]"
        while ((startIndex = msg.indexOf("MYIP:")) != -1) {
            startIndex += "MYIP:".length();
            newmsg = msg.substring(startIndex);
            endIndex = newmsg.indexOf("]");
            // A marker without a closing bracket ends parsing, and nothing after it in the message
            // is read.
            if (endIndex == -1) {
                break;
            }
            // Looks for ';' only before this entry's bracket, so a semicolon in a later entry is
            // never taken as this entry's separator.
            int iindex = newmsg.substring(0, endIndex).indexOf(";");
            if (iindex == -1) {
                // No separator: the IP is also used as the button label.
                hostname=ip=newmsg.substring(0,endIndex);
            } else {
                ip = newmsg.substring(0,iindex);
                // The name starts six characters after the semicolon, which skips the semicolon
                // and the five-character tag. With ';' at index 8 and ']' at 19, the name is
                // characters 14 to 18. If ']' is at 11, then 14 is past it and the IP is used.
                hostname = (iindex + 6 <= endIndex) ? newmsg.substring(iindex + 6, endIndex) : ip;
            }
            // One radio button per central, labelled with its name and full width, inside the
            // group that was cleared above.
            RadioButton newip = new RadioButton(this);
            newip.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            newip.setText(hostname);
            // Copied into a final local so each listener keeps its own entry's IP and not a value
            // from a later pass of the loop.
            final String ipToPut = ip;
            newip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a central only fills the IP field. The login itself still starts
                    // from performLogin.
                    ipInput.setText(ipToPut);
                }
            });
            ipscrollcadastro.addView(newip);
            // Continues after this entry's bracket, so several replies packed into one message
            // each get their own button.
            msg = newmsg.substring(endIndex+1);
        }
        // Repeat the discovery broadcast after five seconds
        UdpSender.udpReceiver udpr = this;
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                try {
                    // Runs on the timer's own thread. A failure here, such as no Wi-Fi, is logged;
                    // no broadcast goes out, and this task schedules nothing further.
                    UdpSender s = new UdpSender("[HELLO]", getBroadcastAddress(), 5001, udpr);
                    s.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        try {
            // One-shot delay of 5000 ms; the next reply schedules the one after. The catch covers
            // a timer that onDestroy or OKpressed has already cancelled.
            timer.schedule(task ,5000);
        } catch (IllegalStateException ise) {}
    }

    /**
     * Byte replies play no part in discovery. The text form above does all the parsing.
     */
    @Override
    public void onReceive(byte[] mByte, int i) {

    }
    /**
     * Finishes the login chain after the storage permission prompt that OKpressed shows.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only REQUEST_EXTERNAL_STORAGE is handled. Any other request code matches no case and
        // does nothing.
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The icon download needs the permission and is skipped when it is refused.
                    // The IP comes from ScreenConf as set in performLogin.
                    HomeActivity.LoadImageFromWebOperations("http://" + sc.getServerip(0) + "/centralicon/centralicon.png");
                }
                // HomeActivity opens whether or not the permission was granted, and the login
                // screen is removed from the back stack.
                Intent i = new Intent(getApplicationContext(), HomeActivity.class);
                startActivity(i);
                finish();
                return;
            }
        }
    }

}
