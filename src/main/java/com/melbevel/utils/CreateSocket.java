/*
 * Opens a TCP connection to an address and port with a connect timeout on an AsyncTask background
 * thread. If anything fails, it returns a new unconnected Socket rather than null, so callers must
 * check isConnected before using it.
 */
package com.melbevel.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

class CreateSocket extends AsyncTask<Void, Void, Socket> {
    String dstAddress;
    int dstPort;
    int timeout;

    public CreateSocket(String addr, int port, int timeout){
        dstAddress = addr;
        dstPort = port;
        this.timeout = timeout;
    }

    @Override

    protected Socket doInBackground(Void... params) {
        Socket socket = null;
        try {
            socket = new Socket();
            Log.d("socket", "connecting " + dstAddress + ":" + dstPort);
            socket.connect(new InetSocketAddress(dstAddress, dstPort), this.timeout);
            return socket;

        } catch (Exception e) {
            socket = new Socket();
            e.printStackTrace();
        }
        return socket;
    }
}
