// Stand-in infrastructure (no outside service): the working folder that every stand-in keeps its
// files in, seeded from stubs/data/, and the reset hooks that tests use to start from the seed.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandIns {
    private static final String MARK = ".standins";
    private static File dir;
    private static final List<Runnable> hooks = new ArrayList<>();

    private StandIns() {
    }

    /** The working folder (system property standins.dir, default target/standins), seeded on first use. */
    public static synchronized File dir() {
        // Read each time: Robolectric loads this class once per sandbox, and the web server started
        // in one sandbox serves the tests of all of them from the folder the last reset named.
        File d = new File(System.getProperty("standins.dir", "target/standins")).getAbsoluteFile();
        if (!d.equals(dir)) {
            dir = d;
            if (!new File(dir, MARK).exists()) {
                seed(dir);
            }
        }
        return dir;
    }

    /** Points the stand-ins at folder d, fills it with a fresh copy of the seed and drops all in-memory state. */
    public static void reset(File d) {
        List<Runnable> run;
        synchronized (StandIns.class) {
            dir = d.getAbsoluteFile();
            System.setProperty("standins.dir", dir.getPath());
            if (new File(dir, MARK).exists()) {
                delete(dir.toPath()); // only a folder that was seeded before is emptied
            }
            seed(dir);
            run = new ArrayList<>(hooks);
        }
        for (Runnable r : run) {
            r.run();
        }
    }

    public static synchronized void onReset(Runnable hook) {
        hooks.add(hook);
    }

    /**
     * JSON-like value as plain Java: JSONObject/Map to HashMap, JSONArray/List to ArrayList,
     * whole numbers to Long, other numbers to Double, JSONObject.NULL to null.
     */
    public static Object plain(Object v) {
        if (v == null || v == JSONObject.NULL) {
            return null;
        }
        if (v instanceof JSONObject) {
            HashMap<String, Object> m = new HashMap<>();
            for (Iterator<String> it = ((JSONObject) v).keys(); it.hasNext(); ) {
                String k = it.next();
                m.put(k, plain(((JSONObject) v).opt(k)));
            }
            return m;
        }
        if (v instanceof Map) {
            HashMap<String, Object> m = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                m.put(String.valueOf(e.getKey()), plain(e.getValue()));
            }
            return m;
        }
        if (v instanceof JSONArray) {
            ArrayList<Object> l = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) v).length(); i++) {
                l.add(plain(((JSONArray) v).opt(i)));
            }
            return l;
        }
        if (v instanceof List) {
            ArrayList<Object> l = new ArrayList<>();
            for (Object o : (List<?>) v) {
                l.add(plain(o));
            }
            return l;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9.2e18 ? (Object) ((Number) v).longValue() : (Object) d;
        }
        if (v instanceof String || v instanceof Boolean) {
            return v;
        }
        throw new IllegalArgumentException("not a JSON value: " + v.getClass().getName());
    }

    private static void seed(File target) {
        Path from = new File("stubs/data").getAbsoluteFile().toPath();
        Path to = target.toPath();
        try {
            Files.createDirectories(to);
            if (Files.isDirectory(from)) {
                try (Stream<Path> s = Files.walk(from)) {
                    for (Path p : (Iterable<Path>) s::iterator) {
                        Path q = to.resolve(from.relativize(p).toString());
                        if (Files.isDirectory(p)) {
                            Files.createDirectories(q);
                        } else {
                            Files.copy(p, q, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
            Files.write(to.resolve(MARK), new byte[0]);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void delete(Path root) {
        try (Stream<Path> s = Files.walk(root)) {
            s.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(root)).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
