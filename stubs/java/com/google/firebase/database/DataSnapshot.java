// A stand-in for the unserved library Firebase Realtime Database, written from this app's callers.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A node of the tree as it was when the event was raised: a Map of children or a leaf value. */
public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() { return key; }

    public Object getValue() { return value; }

    public <T> T getValue(Class<T> type) { return type.cast(value); }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map)
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
                children.add(new DataSnapshot((String) e.getKey(), e.getValue()));
        return children;
    }

    @Override
    public String toString() { return "DataSnapshot { key = " + key + ", value = " + value + " }"; }
}
