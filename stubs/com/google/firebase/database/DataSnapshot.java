// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database): the value of a
// node at the time it was read.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.StandIns;

public class DataSnapshot {
    private final String path;
    private final Object value;

    DataSnapshot(String path, Object value) {
        this.path = path;
        this.value = value;
    }

    /** HashMap, ArrayList, Long, Double, String, Boolean, or null when there is nothing here. */
    public Object getValue() {
        return StandIns.plain(value);
    }

    public boolean exists() {
        return value != null;
    }

    public String getKey() {
        List<String> keys = DatabaseReference.segments(path);
        return keys.isEmpty() ? null : keys.get(keys.size() - 1);
    }

    public DataSnapshot child(String pathString) {
        Object node = value;
        for (String k : DatabaseReference.segments(pathString)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(k)
                    : node instanceof List && k.matches("[0-9]{1,9}") && Integer.parseInt(k) < ((List<?>) node).size()
                    ? ((List<?>) node).get(Integer.parseInt(k)) : null;
        }
        return new DataSnapshot(path + "/" + pathString, node);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Object k : ((Map<?, ?>) value).keySet()) {
                children.add(child((String) k));
            }
        } else if (value instanceof List) {
            for (int i = 0; i < ((List<?>) value).size(); i++) {
                if (((List<?>) value).get(i) != null) {
                    children.add(child(String.valueOf(i)));
                }
            }
        }
        return children;
    }
}
