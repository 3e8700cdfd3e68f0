/*
 * Shows a login dialog in which the user picks a central, enters credentials and logs in. When the
 * dialog is built, it broadcasts "[HELLO]" over UDP to port 5001 on the Wi-Fi subnet. Answers
 * arrive in onReceive(String), which turns each "MYIP:" entry into a radio button that fills the
 * IP field, and then schedules another broadcast 5 s later. The send button rejects an IP that is
 * already stored in ScreenConf, and otherwise runs realizeLogin. realizeLogin sends the
 * credentials in the background and, on success, passes the user data to resultTo, or otherwise
 * shows the error text in the dialog.
 */
package com.melbevel.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.melbevel.init.R;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class IpEntryDialog extends DialogFragment implements UdpSender.udpReceiver{
    public interface IpEntryDialogListener {
        void onLoginInfo(String ip, String nome, String email, String usuario, String id, String pwd);
    }
    ArrayList<String> ipList = new ArrayList<String>();
    View rowView;
    TextView errorTextView;
    OnClickListener buttonListener;
    IpEntryDialogListener resultTo;
    /**
     * Use this factory; resultTo is set here, or found again after the activity was recreated.
     */
    public static IpEntryDialog newInstance(IpEntryDialogListener aResultTo) {
        IpEntryDialog frag = new IpEntryDialog();
        frag.resultTo = aResultTo;
        return frag;
    }

    public void putIp(String ip) {
        ipList.add(ip);
    }

    String getBroadcastAddress() throws IOException {
        WifiManager wifi = (WifiManager)getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k= 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k*8) & 0xFF);
        // InetAddress.toString() gives "hostname/address", and with no hostname it starts with
        // '/', which substring(1) removes.
        return InetAddress.getByAddress(quads).toString().substring(1);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        rowView = inflater.inflate(R.layout.login_input_dialog, null);

        Button b1 = (Button) rowView.findViewById(R.id.btSend);
        errorTextView = (TextView) rowView.findViewById(R.id.login_errorMessage);

        // Any failure to find the broadcast address is swallowed, so the dialog still opens but
        // its list of centrals stays empty.
        try {
            new UdpSender("[HELLO]", this.getBroadcastAddress(), 5001, this).execute();
        } catch (NullPointerException e) {

        } catch (StringIndexOutOfBoundsException e) {

        } catch (IOException e) {

        }

        b1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = (((EditText)rowView.findViewById(R.id.login_password))).getText().toString();
                String username = (((EditText)rowView.findViewById(R.id.login_username))).getText().toString();
                String ip = (((EditText)rowView.findViewById(R.id.login_ip))).getText().toString();
                // The typed IP must differ exactly, as a string, from every central already
                // stored; a match shows a toast and no login is attempted.
                for (int p = 0; p < ((ScreenConf) getActivity().getApplication()).getCentrais(); p++) {
                    if (((ScreenConf) getActivity().getApplication()).getServerip(p).equals(ip)) {
                        Toast.makeText(getActivity(), "Central já cadastrada! Por favor, escolha outra central", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                realizeLogin(username, password, ip);
            }
        });


        builder.setView(rowView);
        return builder.create();
    }

    public void addLoginListenter(OnClickListener callback) {
        this.buttonListener = callback;

    }

    // The login request runs off the UI thread; its answer is handled on the UI thread.
    public void realizeLogin(final String username, final String password, final String ip) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return UserFunctions.loginUser(username, password, ip);
            }

            @Override
            protected void onPostExecute(String returnString) {
                // A null answer from loginUser is treated as the central being unreachable.
                if (returnString == null) {
                    errorTextView.setText("Não foi possível conectar ao servidor, por favor verifique se o ip da central está correto.");
                    return;
                }
                JSONObject myJSON;
                JSONObject json_data;

                try {
                    myJSON = new JSONObject(returnString);
                    json_data = myJSON.getJSONObject("login");

                    // The answer must look like {"login":{...}}. Login succeeds only when the id
                    // is not "-1" and "nome" is present and not null; otherwise the server's "msg"
                    // is shown.
                    if (!"-1".equals(json_data.getString("id")) && !json_data.isNull("nome")) {
                        // A dialog restored after its activity was recreated has no resultTo: the
                        // listener is then the screen's fragment that is there now.
                        if (resultTo == null)
                            for (Fragment f : getFragmentManager().getFragments())
                                if (f instanceof IpEntryDialogListener && f.isAdded()) resultTo = (IpEntryDialogListener) f;
                        // If no matching fragment was found, resultTo is still null at this point.
                        resultTo.onLoginInfo(ip, json_data.getString("nome"), json_data.getString("email"), json_data.getString("usuario"), json_data.getString("id"), password);
                        return;

                    } else {
                        errorTextView.setText(json_data.getString("msg"));

                    }

                } catch (JSONException e) {
                    // An answer that is not valid JSON, or that lacks these keys, only prints a
                    // stack trace, and the dialog shows no message.
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onReceive(byte[] message, int length) {

    }

    // Lists every "MYIP:<ip>[;.....<name>]" entry of the answer as a selectable option
    @Override
    public void onReceive(String message) {

        int i = 0;
        EditText et = (EditText)rowView.findViewById(R.id.login_ip);
        RadioGroup rg = (RadioGroup)rowView.findViewById(R.id.ipscrollcadastro);
        // The previous options are removed first, so the list shows only the centrals in the
        // latest answer.
        rg.removeAllViews();
        while (true) {
            try {
                i = message.indexOf("MYIP:");
                if (i == -1) {
                    break;
                }
                i+=5;
                String submessage = message.substring(i);
                int i2 = submessage.indexOf("]");
                if (i2 == -1) {
                    break;
                }
                String ipwithname = submessage.substring(0, i2);
                int nameindex = ipwithname.indexOf(";");
                String ip;
                String name;
                if (nameindex == -1) {
                    // Without ';', ipwithname is exactly i2 characters long, so the whole entry is
                    // the IP and also serves as the label.
                    ip = ipwithname.substring(0, i2);
                    name = ip;
                } else {
                    ip = ipwithname.substring(0, nameindex);
                    // The name starts six characters after the IP, just past ';' and five more
                    // characters. In the example above, nameindex is 8, so the label is
                    // substring(14, 18), which is "Sala". If the entry is too short for that, the
                    // IP is used as the label.
                    if (nameindex + 6 <= i2) {
                        name = ipwithname.substring(nameindex + 6, i2);
                    } else {
                        name = ip;
                    }
                }

                RadioButton ip_ = new RadioButton(getActivity());

                ip_.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

                ip_.setText(name);
                // The listener captures a final copy of the IP for this button.
                final String ipToPut = ip;
                ip_.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        et.setText(ipToPut);
                    }
                });
                rg.addView(ip_);
                // Continues after this entry's ']', so the next search finds the next "MYIP:".
                message = submessage.substring(i2 + 1);
            } catch (NullPointerException e) {

                // Returning here, for example when the fragment no longer has an activity, also
                // skips scheduling the next broadcast.
                return;
            }

        }

        // Inside the TimerTask, this would refer to the task, so the dialog is captured first as
        // the receiver.
        UdpSender.udpReceiver udpr = this;
        Timer torepeat = new Timer();
        torepeat.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    new UdpSender("[HELLO]", getBroadcastAddress(), 5001, udpr).execute();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                catch (NullPointerException e) {

                }
            }
        }, 5000);
    }
}
