/*
 * Handles account sessions against a server given by IP. loginUser hashes the password with
 * SHA-256, posts it with the user name as JSON to the login endpoint and waits for the reply.
 * isUserLoggedIn replays the stored credentials through loginUser and maps the outcome to a status
 * code. logoutUser wipes the local database tables and the auxData preferences.
 */
package com.melbevel.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class UserFunctions {


    public static String bytesToHex(byte[] bytes) {
        StringBuffer result = new StringBuffer();
        // Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded pair. For
        // example, byte 0x0A becomes 0x10A, then "10a", then "0a".
        for (byte aByte : bytes) result.append(Integer.toString((aByte & 0xff) + 0x100, 16).substring(1));
        return result.toString();
    }

    public static String loginUser(final String userN,final String passWord,final String IP){

        String rt = null;

        String URL = "http://"+IP+"/ws-login.php";

        JSONObject object = new JSONObject();
        try{
            // Create MessageDigest
            MessageDigest md= MessageDigest.getInstance("SHA-256");
            //Update bytes
            md.update(passWord.getBytes());

            // Get complete hashed password in hex format
            String hash = bytesToHex(md.digest()).toUpperCase(Locale.US);

            Log.d("DEBUG",""+hash.length());

            object.put("user",userN);
            object.put("password",hash);
            QueryJSON j = new QueryJSON(URL,object);

            try {
                // get() blocks the calling thread until the task's result arrives. rt stays null
                // if the wait is interrupted or the task fails.
                rt = j.execute().get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }catch (Exception e){}
        return rt;
    }

    /**
     * Returns 2 when the server accepts the stored login. Returns 0 when the server answers id
     * "-1", and local data is then cleared. Returns 1 when no reply came back, and -1 when nothing
     * is stored or the reply isn't the expected JSON.
     */
    public static int isUserLoggedIn(Context context,String IP) {
        DatabaseHandler db = new DatabaseHandler(context);



        int count = db.getRowCount();
        if(count > 0) {
            try {
                // user logged in
                HashMap<String,String> data = db.getUserDetails(0);
                Log.d("DEBUG", data.get("username"));

                String rt = loginUser(data.get("username"), data.get("pass"),IP);
                Log.d("DEBUG","ERRO AQUI:"+IP);
                if(rt == null) return 1;
                Log.d("DEBUG", rt);
                JSONObject json = new JSONObject(rt);
                if (json.getJSONObject("login").getString("id").equals("-1")) {
                    logoutUser(context);
                    return 0;
                }
                return 2;
            } catch (JSONException e) {
                e.printStackTrace();
                return -1;
            }
        }
        return -1;
    }

    public static boolean logoutUser(Context context){
        DatabaseHandler db = new DatabaseHandler(context);
        db.resetTables();

        SharedPreferences pref = context.getSharedPreferences("auxData",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        // commit writes synchronously, so the preferences are already empty when this returns
        // true.
        editor.commit();
        return true;
    }
}
