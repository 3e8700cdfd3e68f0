package com.melbevel.utils;

import android.app.Activity;
import android.os.AsyncTask;

/**
 * Sends a command to the central's external address (the one ExternalIpDialog saves) and hands
 * each "[...]" reply to the listener under the central's LAN ip.
 */
public class SendRemote extends AsyncTask<Void, Void, Void> {
    String cmd;
    int centralNumber;
    SocketManager.socketListener listener;
    String centralLanIp;
    DatabaseHandler db;
    Activity activity;

    public SendRemote(String cmd, int centralNumber, SocketManager.socketListener listener, String centralLanIp, DatabaseHandler db, Activity activity) {
        this.cmd = cmd;
        this.centralNumber = centralNumber;
        this.listener = listener;
        this.centralLanIp = centralLanIp;
        this.db = db;
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... params) {
        ScreenConf sc = (ScreenConf) activity.getApplication();
        String port = db.getUserDetails(centralNumber).get("socket_port");
        SocketManager remoteSm = new SocketManager(sc.getExternalIp(), port == null ? sc.getPort() : Integer.parseInt(port), 5000, new SocketManager.socketListener() {
            @Override
            public void onSocketListen(String ip, String msg) {
                listener.onSocketListen(centralLanIp, msg);
            }
        });
        remoteSm.connect();
        boolean sent = false;
        if (remoteSm.isConnected()) {
            remoteSm.write(cmd);
            sent = remoteSm.isConnected();
            // Waits for the replies before closing, as ScreenConf does on its remote route.
            try {
                Thread.sleep(3000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            remoteSm.close();
        }
        sc.showToast(activity, sent ? "Enviado com sucesso" : "Houve falha no envio");
        return null;
    }
}
