// Stand-in for Cloud Storage for Firebase (com.google.firebase:firebase-storage): a bucket is the
// folder StandIns.dir()/storage/<bucket host>/ (seeded from stubs/data/storage/).
package com.google.firebase.storage;

import java.io.File;
import java.util.HashMap;

import standin.StandIns;

public class FirebaseStorage {
    private static final HashMap<String, FirebaseStorage> instances = new HashMap<>();

    private final String bucket;

    private FirebaseStorage(String bucket) {
        this.bucket = bucket;
    }

    /** url: gs://<bucket host>[/] */
    public static synchronized FirebaseStorage getInstance(String url) {
        String bucket = url.replaceFirst("^gs://", "").replaceAll("/+$", "");
        FirebaseStorage storage = instances.get(bucket);
        if (storage == null) {
            storage = new FirebaseStorage(bucket);
            instances.put(bucket, storage);
        }
        return storage;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    File folder() {
        return new File(new File(StandIns.dir(), "storage"), bucket);
    }
}
