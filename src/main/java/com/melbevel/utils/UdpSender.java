/*
 * Sends one UDP datagram off the main thread and gathers the replies that follow until the socket
 * stays silent for the timeout. It then hands them to a callback on the main thread. The
 * constructor used decides the mode: a String message yields text replies joined into one String,
 * and a byte array yields raw reply bytes copied into a 1024-byte buffer. doInBackground fills rt,
 * or returnMsg and index, and onPostExecute reads those fields to pick which udpReceiver overload
 * to call.
 */
package com.melbevel.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class UdpSender extends AsyncTask<Void,Void,String> {

    byte msg[];
    String ip;
    int port;
    udpReceiver rcv;
    int timeout;
    String rt;
    /**
     * True only when built from a byte array. It selects both how replies are stored and which
     * callback runs.
     */
    boolean returnByte;
    /**
     * Count of valid bytes in returnMsg; the clamp below keeps it at or under 1024.
     */
    int index=0;
    byte[] returnMsg;

    public interface udpReceiver{
        void onReceive(String s);
        void onReceive(byte[] msg,int len);
    }

    public UdpSender(String msg,String ip,int port,udpReceiver rcv){
        this.port = port;
        this.msg = msg.getBytes();
        this.ip = ip;
        timeout = 4000;
        this.rcv = rcv;
        this.returnByte = false;
    }

    /**
     * Byte mode: the buffer caps the total reply bytes collected across all datagrams at 1024.
     */
    public UdpSender(byte msg[],String ip,int port,udpReceiver rcv){
        this.port = port;
        this.msg = msg;
        this.ip = ip;
        timeout = 4000;
        this.rcv = rcv;
        this.returnByte = true;
        this.returnMsg = new byte[1024];
    }

    @Override
    protected String doInBackground(Void... params) {
        DatagramSocket clientSocket = null;
        try{
            Log.d("DEBUG","Start");
            //UDP

            clientSocket = new DatagramSocket(port);
            // The local socket is bound to the same port number it sends to, so replies addressed
            // back to that port are caught here.
            InetAddress IP = InetAddress.getByName(ip);

            //Send
            DatagramPacket data = new DatagramPacket(msg, msg.length,IP,port);

            //Receive
            byte receiveData[] = new byte[1024];
            DatagramPacket returnData = new DatagramPacket(receiveData, receiveData.length);

            // Each receive blocks at most 4000 ms. Hitting that timeout is the normal way the
            // collecting loop ends.
            clientSocket.setSoTimeout(timeout);
            clientSocket.send(data);

            clientSocket.setSoTimeout(timeout);
            // This first datagram is read but not added to rt or returnMsg; only the datagrams
            // after it are collected.
            clientSocket.receive(returnData);
            rt = "";
            try {
                // Collect replies until the socket times out
                while (true)
                {
                    clientSocket.receive(returnData);
                    if(returnByte){
                        // Clamps the copy to the room left. For example, with index 1000 a
                        // 100-byte reply copies only 24 bytes, and any later reply copies none.
                        int copyLen = Math.min(returnData.getLength(), returnMsg.length - index);
                        if (copyLen > 0) {
                            System.arraycopy(receiveData,0,returnMsg,index,copyLen);
                            index += copyLen;
                        }
                        // The hex dump only feeds the log, and it covers the full reply length
                        // rather than the clamped copy.
                        String hex = "";
                        for(int i=0;i<returnData.getLength();i++)
                            hex += String.format("%X ",receiveData[i]);
                        Log.d("DEBUG",hex);
                        Log.d("DEBUG","Len: "+returnData.getLength());
                    }else {
                        // Decoded with the platform default charset. receiveData is reused by
                        // every receive, so each reply must be converted before the next one
                        // overwrites it.
                        rt += new String(receiveData, 0, returnData.getLength());

                    }
                }

            }catch (SocketTimeoutException e){
                // A timeout is the expected end of collection and returns what was gathered; the
                // finally block still runs.
                clientSocket.close();
                return rt;
            }

        } catch (SocketException e) {
            e.printStackTrace();
        } catch (IOException e) {
        } finally {
            if (clientSocket != null) clientSocket.close();
        }
        // Reached when any other exception ends the work. onPostExecute ignores this value and
        // reads the fields instead.
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // The callback uses the fields rather than s, so byte mode passes returnMsg with index as
        // its valid length.
        if(returnByte)
            rcv.onReceive(returnMsg,index);
        else
            rcv.onReceive(rt);
    }
}
