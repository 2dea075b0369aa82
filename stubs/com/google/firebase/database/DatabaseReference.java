// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database): a path in the
// stand-in's tree (see FirebaseDatabase).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference {
    private static final String DIGITS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom random = new SecureRandom();
    private static long lastTime;
    private static int sequence;

    private final FirebaseDatabase db;
    private final String path;

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase db, String path) {
        this.db = db;
        this.path = path;
    }

    static List<String> segments(String path) {
        List<String> keys = new ArrayList<>();
        for (String k : path.split("/")) {
            if (!k.isEmpty()) {
                keys.add(k);
            }
        }
        return keys;
    }

    /**
     * No path check here; the real child throws on keys containing '.', '#', '$', '[' or ']'.
     */
    public DatabaseReference child(String pathString) {
        List<String> keys = segments(path);
        keys.addAll(segments(pathString));
        return new DatabaseReference(db, String.join("/", keys));
    }

    /** A new child whose key sorts after every key pushed before: 8 digits of time, 4 of sequence, 8 random. */
    public DatabaseReference push() {
        long time = System.currentTimeMillis();
        int seq;
        synchronized (DatabaseReference.class) {
            if (time <= lastTime) {
                time = lastTime;
                sequence++;
            } else {
                lastTime = time;
                sequence = 0;
            }
            seq = sequence;
        }
        StringBuilder key = new StringBuilder();
        for (int i = 7; i >= 0; i--) {
            key.append(DIGITS.charAt((int) (time >>> (6 * i)) & 63));
        }
        for (int i = 3; i >= 0; i--) {
            key.append(DIGITS.charAt((seq >>> (6 * i)) & 63));
        }
        for (int i = 0; i < 8; i++) {
            key.append(DIGITS.charAt(random.nextInt(64)));
        }
        return child(key.toString());
    }

    public Task<Void> setValue(Object value) {
        return setValue(value, null);
    }

    public Task<Void> setValue(Object value, CompletionListener listener) {
        Map<String, Object> change = new HashMap<>();
        change.put(path, value);
        return write(change, listener);
    }

    /** Sets each given child (the key may be a path) and leaves the node's other children as they are. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<String, Object> changes = new HashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            changes.put(path + "/" + e.getKey(), e.getValue());
        }
        return write(changes, null);
    }

    /**
     * The write is done before returning, so the Task is already complete; the real database
     * completes it once the server confirms.
     */
    private Task<Void> write(Map<String, Object> changes, final CompletionListener listener) {
        TaskCompletionSource<Void> result = new TaskCompletionSource<>();
        DatabaseError error = null;
        try {
            db.write(changes);
            result.setResult(null);
        } catch (IOException e) {
            error = DatabaseError.fromException(e);
            result.setException(e);
        }
        if (listener != null) {
            final DatabaseError err = error;
            FirebaseDatabase.post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(err, DatabaseReference.this);
                }
            });
        }
        return result.getTask();
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.deliver(path, listener, db.read(path), false);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.attach(path, listener);
        return listener;
    }
}
