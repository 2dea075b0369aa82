// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore): one document file (see
// FirebaseFirestore).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import standin.StandIns;

public class DocumentReference {
    private final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    @SuppressWarnings("unchecked")
    static HashMap<String, Object> load(File f) throws Exception {
        return (HashMap<String, Object>) StandIns.plain(new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
    }

    public Task<DocumentSnapshot> get() {
        TaskCompletionSource<DocumentSnapshot> result = new TaskCompletionSource<>();
        File f = FirebaseFirestore.folder(path + ".json");
        try {
            result.setResult(new DocumentSnapshot(f.getName().replaceAll("\\.json$", ""), f.isFile() ? load(f) : null));
        } catch (Exception e) {
            result.setException(e);
        }
        // The task is already settled when get returns; Firestore's finishes later, after reading
        // cache or server.
        return result.getTask();
    }
}
