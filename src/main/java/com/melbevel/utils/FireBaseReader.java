/*
 * Reads the database node at a given URL once and hands it to a callback as a JSON string. Each
 * child of the node becomes an object keyed by the child's key, holding eight "agend_*" fields
 * copied from the child's map. read also attaches a listener to the fixed ".info/connected" path
 * that only logs whether the client is connected. Both listeners fire asynchronously, so the JSON
 * reaches the caller only through FireBaseReaderListenner.onRead, after read has returned.
 */
package com.melbevel.utils;

import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FireBaseReader {
    String url, toReturn;
    public interface CustomMapTranslater {

    }

    public String getToReturn() {
        return toReturn;
    }

    public FireBaseReader(String url) {
        this.url = url;
    }

    public interface FireBaseReaderListenner {
        void onRead(String result);
    }

    /**
     * Each call registers a new persistent connection listener and a one-shot value listener;
     * neither is ever removed here.
     */
    public String read(final FireBaseReaderListenner callback) {
        DatabaseReference myRef = FirebaseDatabase.getInstance().getReferenceFromUrl(url);
        DatabaseReference connectedRef = FirebaseDatabase.getInstance().getReferenceFromUrl("https://YOUR-FIREBASE-PROJECT.firebaseio.com/.info/connected");
        connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // The value is unboxed to a primitive boolean before the test.
                boolean connected = snapshot.getValue(Boolean.class);
                if (connected) {
                    Log.d("DEBUG", "connected");
                } else {
                    Log.d("DEBUG", "not connected");
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                System.err.println("Listener was cancelled");
            }
        });
        myRef.addListenerForSingleValueEvent(new ValueEventListener() {

            // Each child's value is read as a map. A field that is missing from that map is put as
            // null, which Android's JSONObject treats as removing the key, so the field is simply
            // absent from the output.
            JSONObject dataToJson(DataSnapshot dataSnapshot) {
                JSONObject json = new JSONObject();
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    Log.d("DEBUG", "GetKey:" + child.getKey());
                    Log.d("DEBUG", "GetIt:" + child.getValue().toString());


                    JSONObject agenda = new JSONObject();



                    // A JSONException skips only this child, which is left out of the result, and
                    // the loop continues with the next one.
                    try {
                        Map<String, Object> result = child.getValue(Map.class);
                        agenda.put("agend_nome", result.get("agend_nome"));
                        agenda.put("agend_cenario", result.get("agend_cenario"));
                        agenda.put("agend_diasemana", result.get("agend_diasemana"));
                        agenda.put("agend_linha", result.get("agend_linha"));
                        agenda.put("agend_notificar", result.get("agend_notificar"));
                        agenda.put("agend_id", result.get("agend_id"));
                        agenda.put("agend_ativo", result.get("agend_ativo"));
                        agenda.put("agend_time", result.get("agend_time"));

                        json.put(child.getKey(), agenda);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                Log.d("DEBUG", "Json:" + json.toString());
                return json;

            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A NullPointerException anywhere in the conversion is caught here, so the
                // callback is then never called and only the snapshot is logged.
                try {
                    Map<String, Object> result = dataSnapshot.getValue(Map.class);
                    JSONObject myJSON = dataToJson(dataSnapshot);
                    // An empty node gives "{}".
                    callback.onRead(myJSON.toString());
                } catch (NullPointerException e) {
                    Log.d("DEBUG", "" + dataSnapshot);
                }

            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Failed to read value
                Log.d("DEBUG", "Cancelado");
            }
        });
        return toReturn;
    }
}
