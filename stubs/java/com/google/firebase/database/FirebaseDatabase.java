// A stand-in for the unserved library Firebase Realtime Database, written from this app's callers.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * The database kept in this process: a JSON-like tree (a TreeMap per node, leaves are String,
 * Boolean, Long or Double) addressed by the path of a reference's URL. Nodes are copied on write,
 * so a snapshot keeps the value it was taken with. Listeners are called on the main thread.
 */
public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private Object root;
    private final List<Object[]> listeners = new ArrayList<>(); // {path, ValueEventListener}

    private FirebaseDatabase() {
        root = put(null, Arrays.asList(".info", "connected"), 0, true);
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    /** The tree lives only in this process, so there is no disk cache to turn on. */
    public void setPersistenceEnabled(boolean enabled) {
    }

    public DatabaseReference getReferenceFromUrl(String url) {
        List<String> path = new ArrayList<>();
        for (String s : url.replaceFirst("^[a-z]+://[^/]*", "").split("/"))
            if (!s.isEmpty()) path.add(s);
        return new DatabaseReference(this, path);
    }

    synchronized void set(List<String> path, Object value) {
        Object old = root;
        root = put(root, path, 0, value);
        for (Object[] l : listeners) {
            Object now = get(root, (List<String>) l[0]);
            if (!Objects.equals(get(old, (List<String>) l[0]), now))
                post((List<String>) l[0], (ValueEventListener) l[1], now);
        }
    }

    synchronized void listen(List<String> path, ValueEventListener listener, boolean keep) {
        if (keep) listeners.add(new Object[] {path, listener});
        post(path, listener, get(root, path));
    }

    synchronized void remove(List<String> path, ValueEventListener listener) {
        for (int i = listeners.size() - 1; i >= 0; i--)
            if (listeners.get(i)[0].equals(path) && listeners.get(i)[1] == listener) listeners.remove(i);
    }

    private static void post(List<String> path, final ValueEventListener listener, Object value) {
        final DataSnapshot snapshot = new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), value);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() { listener.onDataChange(snapshot); }
        });
    }

    private static Object get(Object node, List<String> path) {
        for (String key : path) node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return node;
    }

    /** Returns a copy of node with value at path; a null value, or a node left empty, is removed. */
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        Map<String, Object> copy = node instanceof Map ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<String, Object>();
        Object child = put(copy.get(path.get(i)), path, i + 1, value);
        if (child == null) copy.remove(path.get(i));
        else copy.put(path.get(i), child);
        return copy.isEmpty() ? null : copy;
    }
}
