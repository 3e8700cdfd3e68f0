/*
 * Sends one text message over a TCP socket in the background and shows the outcome in a popup.
 * doInBackground writes the message and reads the reply until reading stops. It cuts each "[...]"
 * piece out of the reply and passes it to the activity, and it records a status text in the field
 * result. onPostExecute then runs on the UI thread, dismisses the given progress dialog and shows
 * that text in an alert. The activity passed in must implement SocketManager.socketListener,
 * because every reply piece is delivered through that cast.
 */
package com.melbevel.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

class ExternalSocketHandler extends AsyncTask<Void, String, Void> {
    String dst;
    String message;
    Activity activity;
    ProgressDialog dialog;
    /**
     * Text shown in the popup: "Enviado com Sucesso" once the message is flushed, "ERRO" on any
     * caught connection or I/O failure.
     */
    String result;
    /**
     * Passed unchanged as the first argument of every onSocketListen call.
     */
    String iplocal;

    public ExternalSocketHandler(String dst, String message, String iplocal, Activity act, ProgressDialog dialog) {
        this.dst = dst;
        this.message = message;
        this.activity = act;
        this.dialog = dialog;
        this.iplocal=iplocal;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        try {
            InetAddress ipToSend = null;
            String CurrentString;

            // dst is only resolved and logged; if it cannot be resolved, the UnknownHostException
            // skips the send entirely and the popup says "ERRO".
            ipToSend = InetAddress.getByName(dst);
            Log.d("DEBUG", ipToSend.getHostAddress());

            // The connection always goes to this fixed host and port 80, whatever dst is.
            Socket s = new Socket("remote-server.example", 80);
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(s.getOutputStream()));

            writer.write(message);
            writer.flush();

            result = "Enviado com Sucesso";
            Log.d("DEBUG", "ENVIADO1");

            InputStream is = s.getInputStream();
            Log.d("DEBUG", "ENVIADO213");
            // Once a read has blocked for two seconds it throws, as does the end of the stream,
            // and those exceptions are the only way out of the loop below.
            s.setSoTimeout(2000);

            CurrentString = "";

            Log.d("DEBUG", "ENVIADO2");

            // Reading only stops when the socket times out or the peer closes; the answer is
            // handled in the catch
            try {
                while (true) {
                    int h = is.read();
                    if (h != -1) {
                        CurrentString = CurrentString + (char) h;
                        Log.d("DEBUG", "ENVIAD4O" + h);
                        Log.d("DEBUG","" + CurrentString);
                    } else {
                        throw new EOFException();
                    }
                }
            } catch (Exception e) {
                Log.d("DEBUG", "lol" + CurrentString);
                // Only the text from each '[' up to the next ']' after it, without that ']', is
                // delivered, for example "[A1][B2]x" yields "[A1" then "[B2" and leaves "x"; text
                // before the first '[' is dropped.
                while(CurrentString.indexOf("[") != -1 && CurrentString.indexOf("]", CurrentString.indexOf("[")) != -1){
                    int i1 = CurrentString.indexOf("[");
                    int i2 = CurrentString.indexOf("]", i1);
                    ((SocketManager.socketListener)activity).onSocketListen(iplocal, CurrentString.substring(i1, i2));
                    Log.d("DEBUG",CurrentString.substring(i1, i2));
                    CurrentString = CurrentString.substring(i2 + 1);

                }
                if (CurrentString == "") {
                    result = result + "mas sem resposta";
                }
            }

            writer.close();
            s.close();
            Log.d("DEBUG", "Enviado para " + ipToSend.getHostAddress());

        } catch (UnknownHostException e1) {
            result = "ERRO";

            e1.printStackTrace();
        } catch (ConnectException c) {
            result = "ERRO";
        }
        catch (IOException e2) {
            result = "ERRO";
            e2.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the UI thread after doInBackground returns; dialog must not be null.
        dialog.dismiss();

        AlertDialog.Builder builderPopUp = new AlertDialog.Builder(activity);
        // The parameter result shadows the field, so this.result is needed to show the status
        // text.
        builderPopUp.setMessage(this.result);
        builderPopUp.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builderPopUp.setTitle("Mensagem Remota");
        builderPopUp.show();

        super.onPostExecute(result);
    }
}
