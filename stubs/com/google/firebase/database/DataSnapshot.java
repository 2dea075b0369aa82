// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database): the value of a
// node at the time it was read.
package com.google.firebase.database;

import standin.StandIns;

/**
 * Only getValue here; the real DataSnapshot also has getKey, child, getChildren and exists.
 */
public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /** HashMap, ArrayList, Long, Double, String, Boolean, or null when there is nothing here. */
    public Object getValue() {
        return StandIns.plain(value);
    }
}
