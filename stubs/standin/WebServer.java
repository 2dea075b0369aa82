// Stand-in for the app's own web server (theme list and icons, card-info feed and its cache
// reload, background and clipart indexes and images, messages, faq/policy pages, keyword posts,
// the saved-cards id list): an HTTP server on 127.0.0.1:8931 that answers from the files in
// StandIns.dir()/web (seeded from stubs/data/web/).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class WebServer {
    public static final int PORT = 8931;

    private WebServer() {
    }

    /** Starts the server once; later calls do nothing. */
    public static synchronized void start() {
        // Robolectric loads this class once per sandbox: the first one in this JVM serves them all.
        if (System.getProperty("standins.web") != null) {
            return;
        }
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("port " + PORT + " is taken (another build running?)", e);
        }
        System.setProperty("standins.web", "started");
        server.createContext("/", WebServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "web-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    private static void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String answer = null; // a JSON answer made here rather than read from a file
        byte[] body;
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        File web = new File(StandIns.dir(), "web");
        File file = null;
        try {
            String name = path.replaceAll("^/+|/+$", "");
            if (name.equals("theme") && "GET_THEMES".equals(q.get("action"))) {
                file = new File(web, "themes.json");
            } else if (name.equals("theme") && "GET_ICON".equals(q.get("action"))) {
                file = new File(web, "icons/" + q.get("imgid") + ".png");
            } else if (name.equals("cards") && "true".equals(q.get("reload"))) {
                answer = reload(web, q.get("category"), q.get("orientation"));
            } else if (name.equals("cards")) {
                file = new File(web, "cards/cards_" + q.get("orientation") + "_" + q.get("category") + ".json");
            } else if (name.equals("msg") || name.equals("bcklist") || name.equals("clplist")) {
                file = new File(web, name + ".json");
            } else if (name.equals("getSavedCardsList")) {
                answer = savedCards(q.get("userid"), q.get("savetype"));
            } else if (name.startsWith("keywords/") && ex.getRequestMethod().equals("POST")) {
                byte[] in = ex.getRequestBody().readAllBytes();
                answer = storePost(new File(web, name), new String(in, StandardCharsets.UTF_8));
            } else {
                file = new File(web, name);
            }
            if (answer != null) {
                body = answer.getBytes(StandardCharsets.UTF_8);
            } else if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            } else {
                code = 404;
                body = ("not found: " + path).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            code = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        send(ex, code, code != 200 ? "text/plain; charset=utf-8" : type(answer != null ? ".json" : file.getName()), body);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String type(String name) {
        if (name.endsWith(".json")) {
            return "application/json; charset=utf-8";
        } else if (name.endsWith(".png")) {
            return "image/png";
        } else if (name.endsWith(".jpg")) {
            return "image/jpeg";
        } else if (name.endsWith(".html")) {
            return "text/html; charset=utf-8";
        }
        return "application/octet-stream";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    m.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return m;
    }

    /**
     * Cache reload: takes the category index that the app keeps in storage
     * (storage/<bucket>/CardInfo/<category>_<p|l>.json) as the new card-info feed.
     */
    private static String reload(File web, String category, String orientation) throws Exception {
        String index = "CardInfo/" + category + "_" + orientation + ".json";
        File[] buckets = new File(StandIns.dir(), "storage").listFiles(File::isDirectory);
        JSONObject answer = new JSONObject().put("category", category).put("orientation", orientation).put("reload", false);
        for (File bucket : buckets == null ? new File[0] : buckets) {
            File src = new File(bucket, index);
            if (src.isFile()) {
                JSONObject feed = new JSONObject(new String(Files.readAllBytes(src.toPath()), StandardCharsets.UTF_8));
                File dst = new File(web, "cards/cards_" + orientation + "_" + category + ".json");
                dst.getParentFile().mkdirs();
                // Written aside and moved in, so a reader never sees a half-written feed.
                File part = new File(dst.getPath() + ".part");
                Files.write(part.toPath(), feed.toString().getBytes(StandardCharsets.UTF_8));
                Files.move(part.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                answer.put("reload", true).put("ids", feed.getJSONArray("ids").length());
            }
        }
        return answer.toString();
    }

    /** Ids of the card files <user>/<Sv|Sc>/<id>.json in the storage stand-in's bucket storage.example. */
    private static String savedCards(String user, String type) {
        File[] files = new File(StandIns.dir(), "storage/storage.example/" + user + "/" + type).listFiles((d, n) -> n.endsWith(".json"));
        ArrayList<String> ids = new ArrayList<>();
        for (File f : files == null ? new File[0] : files) {
            ids.add(f.getName().substring(0, f.getName().length() - 5));
        }
        Collections.sort(ids);
        JSONArray a = new JSONArray();
        for (String id : ids) {
            a.put(id.matches("\\d+") ? (Object) Long.parseLong(id) : id);
        }
        return a.toString();
    }

    /** Appends a posted body to the JSON array kept at the posted path. */
    private static synchronized String storePost(File file, String text) throws Exception {
        JSONArray all = file.isFile() ? new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONArray();
        all.put(text.trim().startsWith("{") ? new JSONObject(text) : text);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), all.toString(2).getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("stored", all.length()).toString();
    }
}
