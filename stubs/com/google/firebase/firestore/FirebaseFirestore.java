// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore): documents are JSON files
// StandIns.dir()/firestore/<collection path>/<document id>.json (seeded from stubs/data/firestore/).
package com.google.firebase.firestore;

import java.io.File;

import standin.StandIns;

public class FirebaseFirestore {
    private static final FirebaseFirestore instance = new FirebaseFirestore();

    public static FirebaseFirestore getInstance() {
        return instance;
    }

    /** collectionPath: segments joined by '/', e.g. "Cards/Dec2019/p". */
    public CollectionReference collection(String collectionPath) {
        // Runs of slashes are merged here; Firestore rejects "//" and even-segment paths.
        return new CollectionReference(collectionPath.replaceAll("/+", "/").replaceAll("^/|/$", ""));
    }

    static File folder(String path) {
        return new File(new File(StandIns.dir(), "firestore"), path);
    }
}
