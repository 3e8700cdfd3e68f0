package com.melbevel.utils;

import android.os.AsyncTask;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.Socket;

/**
 * TCP link to a central. What the central sends is read on the socket's own thread and handed to
 * the listener one "[...]" block at a time, brackets included; without a listener the blocks go to
 * the home screen.
 */
public class SocketManager {
    String ip;
    int port = 5000;
    int timeout = 5000;
    socketListener listener;
    Socket socket;
    // The app, set when it starts, whose home screen takes the blocks of a socket without a listener.
    static ScreenConf app;

    public interface socketListener {
        void onSocketListen(String ip, String msg);
    }

    public SocketManager() {
    }

    public SocketManager(String ip, int port, int timeout, socketListener listener) {
        this.ip = ip;
        this.port = port;
        this.timeout = timeout;
        this.listener = listener;
    }

    public void setIP(String ip) {
        this.ip = ip;
    }

    // Returns once the socket is connected or has failed.
    public void connect() {
        try {
            socket = new CreateSocket(ip, port, timeout).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (!isConnected())
            return;
        final Socket s = socket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Reader in = new InputStreamReader(s.getInputStream(), "UTF-8");
                    StringBuilder buf = new StringBuilder();
                    int c;
                    while ((c = in.read()) != -1) {
                        buf.append((char) c);
                        if (c == ']') {
                            int i = buf.indexOf("[");
                            if (i != -1)
                                listen(buf.substring(i));
                            buf.setLength(0);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The peer dropped: isConnected() turns false.
                try {
                    s.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void listen(String block) {
        socketListener l = listener;
        if (l == null) {
            // Made by ScreenConf without a listener: the home screen, if one is open, takes the block.
            l = app.getHomeActivity();
        }
        if (l != null)
            l.onSocketListen(ip, block);
    }

    public boolean isConnected() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    public void write(String msg) {
        try {
            OutputStream out = socket.getOutputStream();
            out.write(msg.getBytes("UTF-8"));
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            close();
        }
    }

    public void close() {
        if (socket == null)
            return;
        try {
            socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
