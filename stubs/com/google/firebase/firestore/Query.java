// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore): reads the documents of a
// collection folder (see FirebaseFirestore), keeps those that match the filters and sorts them.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import standin.StandIns;

public class Query {
    final String path;
    private final List<Object[]> filters; // {field, value}
    private final List<String> order;

    Query(String path, List<Object[]> filters, List<String> order) {
        this.path = path;
        this.filters = filters;
        this.order = order;
    }

    public Query whereEqualTo(String field, Object value) {
        List<Object[]> f = new ArrayList<>(filters);
        f.add(new Object[]{field, StandIns.plain(value)});
        return new Query(path, f, order);
    }

    /** As in Firestore, documents without the field are left out. */
    public Query orderBy(String field) {
        List<String> o = new ArrayList<>(order);
        o.add(field);
        return new Query(path, filters, o);
    }

    public Task<QuerySnapshot> get() {
        TaskCompletionSource<QuerySnapshot> result = new TaskCompletionSource<>();
        try {
            File[] files = FirebaseFirestore.folder(path).listFiles();
            List<QueryDocumentSnapshot> docs = new ArrayList<>();
            if (files != null) {
                Arrays.sort(files);
                for (File f : files) {
                    String name = f.getName();
                    if (!f.isFile() || !name.endsWith(".json")) {
                        continue;
                    }
                    QueryDocumentSnapshot doc = new QueryDocumentSnapshot(name.substring(0, name.length() - 5), DocumentReference.load(f));
                    if (matches(doc.getData())) {
                        docs.add(doc);
                    }
                }
            }
            Collections.sort(docs, new Comparator<QueryDocumentSnapshot>() {
                @Override
                public int compare(QueryDocumentSnapshot a, QueryDocumentSnapshot b) {
                    for (String field : order) {
                        int c = compareValues(a.getData().get(field), b.getData().get(field));
                        if (c != 0) {
                            return c;
                        }
                    }
                    return a.getId().compareTo(b.getId());
                }
            });
            // Settled before get returns, unlike Firestore, whose query task finishes later.
            result.setResult(new QuerySnapshot(docs));
        } catch (Exception e) {
            result.setException(e);
        }
        return result.getTask();
    }

    private boolean matches(Map<String, Object> data) {
        for (Object[] f : filters) {
            if (!data.containsKey((String) f[0]) || !Objects.equals(data.get((String) f[0]), f[1])) {
                return false;
            }
        }
        for (String field : order) {
            if (!data.containsKey(field)) {
                return false;
            }
        }
        return true;
    }

    /** Firestore's order of types: null, booleans, numbers, strings, then the rest. */
    @SuppressWarnings("unchecked")
    private static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        // Lists and maps tie here and fall through to the next field or the id; Firestore puts
        // arrays before maps and compares each by contents.
        if (ra != rb || ra == 0 || ra == 4) {
            return Integer.compare(ra, rb);
        }
        if (ra == 2) {
            // NaN sorts after every number here; Firestore sorts it before them.
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        // Strings compare by UTF-16 code units here; Firestore orders them by UTF-8 bytes.
        return ((Comparable<Object>) a).compareTo(b);
    }

    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? 1 : v instanceof Number ? 2 : v instanceof String ? 3 : 4;
    }
}
