// A stand-in for the unserved library Firebase Realtime Database, written from this app's callers.
package com.google.firebase.database;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** A path in the tree of FirebaseDatabase. */
public class DatabaseReference {
    private static int pushes;
    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    /** The connection state is the value of the node .info/connected. */
    public static void goOffline() {
        FirebaseDatabase.getInstance().set(Arrays.asList(".info", "connected"), false);
    }

    public static void goOnline() {
        FirebaseDatabase.getInstance().set(Arrays.asList(".info", "connected"), true);
    }

    public String getKey() { return path.isEmpty() ? null : path.get(path.size() - 1); }

    /** A new child with a unique key; keys of later pushes sort after earlier ones. */
    public DatabaseReference push() {
        List<String> child = new ArrayList<>(path);
        synchronized (DatabaseReference.class) {
            child.add(String.format("-%013d%06d", System.currentTimeMillis(), ++pushes));
        }
        return new DatabaseReference(database, child);
    }

    public void setValue(Object value) {
        database.set(path, toTree(value));
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(path, listener, true);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listen(path, listener, false);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.remove(path, listener);
    }

    /** Whole numbers are kept as Long and other numbers as Double; a bean becomes a node of its getters. */
    private static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Number) {
            Number n = (Number) value;
            return n.doubleValue() == n.longValue() ? (Object) n.longValue() : (Object) n.doubleValue();
        }
        Map<String, Object> node = new TreeMap<>();
        for (Method m : value.getClass().getMethods()) {
            String name = m.getName();
            if (!name.startsWith("get") || name.length() == 3 || name.equals("getClass")
                    || m.getParameterTypes().length > 0 || Modifier.isStatic(m.getModifiers())) continue;
            try {
                Object field = toTree(m.invoke(value));
                if (field != null) node.put(Character.toLowerCase(name.charAt(3)) + name.substring(4), field);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
        return node.isEmpty() ? null : node;
    }
}
