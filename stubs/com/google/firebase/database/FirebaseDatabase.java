// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database): one in-process
// tree, kept in StandIns.dir()/database.json (seeded from stubs/data/database.json); value
// events are posted to the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.StandIns;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    private HashMap<String, Object> root;
    private final List<Object[]> listeners = new ArrayList<>(); // {path, ValueEventListener}

    static {
        StandIns.onReset(new Runnable() {
            @Override
            public void run() {
                synchronized (instance) {
                    instance.root = null;
                    instance.listeners.clear();
                }
            }
        });
    }

    /**
     * Needs no FirebaseApp; the real getInstance throws when the default app has not been
     * initialized.
     */
    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    /** The path part of the URL names the node: https://host/a/b → a/b. */
    public DatabaseReference getReferenceFromUrl(String url) {
        // Any host is accepted; the real getReferenceFromUrl throws when the URL names another
        // database.
        String rest = url.replaceFirst("^[a-zA-Z]+://[^/]*", "");
        return getReference().child(rest);
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private File file() {
        return new File(StandIns.dir(), "database.json");
    }

    @SuppressWarnings("unchecked")
    private HashMap<String, Object> tree() {
        if (root == null) {
            File f = file();
            if (f.exists()) {
                try {
                    String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                    root = (HashMap<String, Object>) toTree(StandIns.plain(new JSONObject(text)));
                } catch (IOException | JSONException e) {
                    throw new IllegalStateException("database.json: " + e.getMessage(), e);
                }
            }
            if (root == null) {
                root = new HashMap<>();
            }
        }
        return root;
    }

    /** Lists are kept as maps keyed "0", "1", ...; empty maps are no value. */
    @SuppressWarnings("unchecked")
    private static Object toTree(Object v) {
        if (v instanceof List) {
            HashMap<String, Object> m = new HashMap<>();
            List<Object> l = (List<Object>) v;
            for (int i = 0; i < l.size(); i++) {
                m.put(String.valueOf(i), l.get(i));
            }
            v = m;
        }
        if (v instanceof Map) {
            HashMap<String, Object> m = new HashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                Object c = toTree(e.getValue());
                if (c != null) {
                    m.put(e.getKey(), c);
                }
            }
            return m.isEmpty() ? null : m;
        }
        return v;
    }

    /** A copy for readers; a map whose keys are mostly the indexes 0..n-1 comes back as an ArrayList. */
    @SuppressWarnings("unchecked")
    static Object copyOut(Object v) {
        if (!(v instanceof Map)) {
            return v;
        }
        Map<String, Object> m = (Map<String, Object>) v;
        if (m.isEmpty()) {
            return null;
        }
        int max = -1;
        for (String k : m.keySet()) {
            if (!k.matches("0|[1-9][0-9]{0,8}")) {
                max = Integer.MAX_VALUE;
                break;
            }
            max = Math.max(max, Integer.parseInt(k));
        }
        if (max < 2 * m.size()) {
            ArrayList<Object> l = new ArrayList<>();
            for (int i = 0; i <= max; i++) {
                l.add(copyOut(m.get(String.valueOf(i))));
            }
            return l;
        }
        HashMap<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> e : m.entrySet()) {
            out.put(e.getKey(), copyOut(e.getValue()));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private Object at(String path) {
        Object node = tree();
        for (String k : DatabaseReference.segments(path)) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<String, Object>) node).get(k);
        }
        return node;
    }

    synchronized Object read(String path) {
        return copyOut(at(path));
    }

    @SuppressWarnings("unchecked")
    private void put(String path, Object value) {
        List<String> keys = DatabaseReference.segments(path);
        if (keys.isEmpty()) {
            root = value instanceof HashMap ? (HashMap<String, Object>) value : new HashMap<String, Object>();
            return;
        }
        HashMap<String, Object> node = tree();
        List<HashMap<String, Object>> chain = new ArrayList<>();
        for (String k : keys.subList(0, keys.size() - 1)) {
            chain.add(node);
            Object next = node.get(k);
            if (!(next instanceof HashMap)) {
                next = new HashMap<String, Object>();
                node.put(k, next);
            }
            node = (HashMap<String, Object>) next;
        }
        chain.add(node);
        if (value == null) {
            node.remove(keys.get(keys.size() - 1));
        } else {
            node.put(keys.get(keys.size() - 1), value);
        }
        for (int i = chain.size() - 1; i > 0 && chain.get(i).isEmpty(); i--) {
            chain.get(i - 1).remove(keys.get(i - 1));
        }
    }

    /**
     * Writes every path → value of changes in one step (null removes), saves the file and fires
     * the value listeners whose node changed. Throws IOException when the file can't be written.
     */
    void write(Map<String, Object> changes) throws IOException {
        // No security rules are checked, so a write fails only on a file error; the real database
        // can refuse it with permission denied.
        List<Object[]> fire = new ArrayList<>();
        synchronized (this) {
            List<Object> before = new ArrayList<>();
            for (Object[] l : listeners) {
                before.add(read((String) l[0]));
            }
            for (Map.Entry<String, Object> e : changes.entrySet()) {
                put(e.getKey(), toTree(StandIns.plain(e.getValue())));
            }
            for (int i = 0; i < listeners.size(); i++) {
                Object[] l = listeners.get(i);
                Object now = read((String) l[0]);
                if (before.get(i) == null ? now != null : !before.get(i).equals(now)) {
                    fire.add(new Object[]{l[0], l[1], now});
                }
            }
            Files.createDirectories(file().getParentFile().toPath());
            try {
                Files.write(file().toPath(), new JSONObject(tree()).toString(1).getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        for (Object[] f : fire) {
            deliver((String) f[0], (ValueEventListener) f[1], f[2], true);
        }
    }

    /**
     * Only onDataChange is ever called; the real database calls onCancelled when the server
     * refuses a listener, as under security rules.
     */
    void deliver(final String path, final ValueEventListener listener, final Object value, final boolean attached) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!attached || isAttached(path, listener)) {
                    listener.onDataChange(new DataSnapshot(value));
                }
            }
        });
    }

    synchronized void attach(String path, ValueEventListener listener) {
        listeners.add(new Object[]{path, listener});
        deliver(path, listener, read(path), true);
    }

    private synchronized boolean isAttached(String path, ValueEventListener listener) {
        for (Object[] l : listeners) {
            if (l[0].equals(path) && l[1] == listener) {
                return true;
            }
        }
        return false;
    }
}
