// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore): a document's contents as
// read (see FirebaseFirestore).
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

import standin.StandIns;

public class DocumentSnapshot {
    private final String id;
    private final HashMap<String, Object> data;

    DocumentSnapshot(String id, HashMap<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public String getId() {
        return id;
    }

    /** A HashMap (maps inside are HashMaps, arrays ArrayLists, whole numbers Long), null when the document doesn't exist. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getData() {
        return (Map<String, Object>) StandIns.plain(data);
    }
}
