// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore): a document found by a
// query (it always exists).
package com.google.firebase.firestore;

import java.util.HashMap;

public class QueryDocumentSnapshot extends DocumentSnapshot {
    QueryDocumentSnapshot(String id, HashMap<String, Object> data) {
        super(id, data);
    }
}
