// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore): a collection folder (see
// FirebaseFirestore), queried as a whole.
package com.google.firebase.firestore;

import java.util.ArrayList;

public class CollectionReference extends Query {
    CollectionReference(String path) {
        super(path, new ArrayList<Object[]>(), new ArrayList<String>());
    }

    public DocumentReference document(String documentPath) {
        // Firestore throws on an odd-segment result; this doesn't.
        return new DocumentReference(path + "/" + documentPath.replaceAll("^/+|/+$", ""));
    }
}
