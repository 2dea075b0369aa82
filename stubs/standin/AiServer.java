// Stand-in for the AI image server (an image generator that can't be had here), working over the
// Firebase Realtime Database stand-in as the real one works over the database: it listens to
// the AI command node of each user (the path CloudClient writes); for "genimage" it makes a picture filled with the asked colour (CSS
// colour names, spaces and case ignored), 460x728 for orientation "p" and 728x460 otherwise, as a
// PNG in StandIns.dir()/ai/<user>/, and writes the matching response node, <time>/resp =
// {data: file:// URL} (or {error: message} for a colour it doesn't know); for "delimage" it
// deletes the pictures of its folder listed in param.urls.
package standin;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public final class AiServer {
    private static final String COLORS = "" +
            "aliceblue f0f8ff antiquewhite faebd7 aqua 00ffff aquamarine 7fffd4 azure f0ffff " +
            "beige f5f5dc bisque ffe4c4 black 000000 blanchedalmond ffebcd blue 0000ff " +
            "blueviolet 8a2be2 brown a52a2a burlywood deb887 cadetblue 5f9ea0 chartreuse 7fff00 " +
            "chocolate d2691e coral ff7f50 cornflowerblue 6495ed cornsilk fff8dc crimson dc143c " +
            "cyan 00ffff darkblue 00008b darkcyan 008b8b darkgoldenrod b8860b darkgray a9a9a9 " +
            "darkgrey a9a9a9 darkgreen 006400 darkkhaki bdb76b darkmagenta 8b008b " +
            "darkolivegreen 556b2f darkorange ff8c00 darkorchid 9932cc darkred 8b0000 " +
            "darksalmon e9967a darkseagreen 8fbc8f darkslateblue 483d8b darkslategray 2f4f4f " +
            "darkslategrey 2f4f4f darkturquoise 00ced1 darkviolet 9400d3 deeppink ff1493 " +
            "deepskyblue 00bfff dimgray 696969 dimgrey 696969 dodgerblue 1e90ff firebrick b22222 " +
            "floralwhite fffaf0 forestgreen 228b22 fuchsia ff00ff gainsboro dcdcdc ghostwhite f8f8ff " +
            "gold ffd700 goldenrod daa520 gray 808080 grey 808080 green 008000 greenyellow adff2f " +
            "honeydew f0fff0 hotpink ff69b4 indianred cd5c5c indigo 4b0082 ivory fffff0 khaki f0e68c " +
            "lavender e6e6fa lavenderblush fff0f5 lawngreen 7cfc00 lemonchiffon fffacd " +
            "lightblue add8e6 lightcoral f08080 lightcyan e0ffff lightgoldenrodyellow fafad2 " +
            "lightgray d3d3d3 lightgrey d3d3d3 lightgreen 90ee90 lightpink ffb6c1 lightsalmon ffa07a " +
            "lightseagreen 20b2aa lightskyblue 87cefa lightslategray 778899 lightslategrey 778899 " +
            "lightsteelblue b0c4de lightyellow ffffe0 lime 00ff00 limegreen 32cd32 linen faf0e6 " +
            "magenta ff00ff maroon 800000 mediumaquamarine 66cdaa mediumblue 0000cd " +
            "mediumorchid ba55d3 mediumpurple 9370db mediumseagreen 3cb371 mediumslateblue 7b68ee " +
            "mediumspringgreen 00fa9a mediumturquoise 48d1cc mediumvioletred c71585 " +
            "midnightblue 191970 mintcream f5fffa mistyrose ffe4e1 moccasin ffe4b5 navajowhite ffdead " +
            "navy 000080 oldlace fdf5e6 olive 808000 olivedrab 6b8e23 orange ffa500 orangered ff4500 " +
            "orchid da70d6 palegoldenrod eee8aa palegreen 98fb98 paleturquoise afeeee " +
            "palevioletred db7093 papayawhip ffefd5 peachpuff ffdab9 peru cd853f pink ffc0cb " +
            "plum dda0dd powderblue b0e0e6 purple 800080 rebeccapurple 663399 red ff0000 " +
            "rosybrown bc8f8f royalblue 4169e1 saddlebrown 8b4513 salmon fa8072 sandybrown f4a460 " +
            "seagreen 2e8b57 seashell fff5ee sienna a0522d silver c0c0c0 skyblue 87ceeb " +
            "slateblue 6a5acd slategray 708090 slategrey 708090 snow fffafa springgreen 00ff7f " +
            "steelblue 4682b4 tan d2b48c teal 008080 thistle d8bfd8 tomato ff6347 turquoise 40e0d0 " +
            "violet ee82ee wheat f5deb3 white ffffff whitesmoke f5f5f5 yellow ffff00 " +
            "yellowgreen 9acd32 ";
    private static final Map<String, Integer> colors = new HashMap<>();
    private static final Map<String, Object> handled = new HashMap<>();
    private static boolean started;

    static {
        String[] t = COLORS.trim().split(" ");
        for (int i = 0; i < t.length; i += 2) {
            colors.put(t[i], Integer.parseInt(t[i + 1], 16));
        }
    }

    private AiServer() {
    }

    /** Starts listening once; after StandIns.reset it listens again to the fresh database. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        listen();
        StandIns.onReset(() -> {
            synchronized (AiServer.class) {
                handled.clear();
                listen();
            }
        });
    }

    private static void listen() {
        FirebaseDatabase.getInstance().getReference().child("Commands").child("CardjiAI").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Object users = snapshot.getValue();
                if (!(users instanceof Map)) {
                    return;
                }
                for (Map.Entry<?, ?> user : ((Map<?, ?>) users).entrySet()) {
                    String key = (String) user.getKey();
                    if (user.getValue() instanceof Map && !user.getValue().equals(handled.get(key))) {
                        handled.put(key, user.getValue());
                        run(key, (Map<?, ?>) user.getValue());
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    private static void run(String user, Map<?, ?> command) {
        Map<?, ?> param = command.get("param") instanceof Map ? (Map<?, ?>) command.get("param") : new HashMap<>();
        File folder = new File(StandIns.dir(), "ai/" + user);
        if ("genimage".equals(command.get("api"))) {
            DatabaseReference resp = FirebaseDatabase.getInstance().getReference().child("Response").child("CardjiAI")
                    .child(user).child(String.valueOf(command.get("time"))).child("resp");
            HashMap<String, Object> answer = new HashMap<>();
            String name = String.valueOf(param.get("color"));
            Integer rgb = colors.get(name.toLowerCase().replace(" ", ""));
            if (rgb == null) {
                answer.put("error", "unknown colour: " + name);
            } else {
                boolean portrait = "p".equals(param.get("orientation"));
                BufferedImage image = new BufferedImage(portrait ? 460 : 728, portrait ? 728 : 460, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                g.setColor(new java.awt.Color(rgb));
                g.fillRect(0, 0, image.getWidth(), image.getHeight());
                g.dispose();
                File file = new File(folder, "ai_" + command.get("time") + ".png");
                try {
                    folder.mkdirs();
                    ImageIO.write(image, "png", file);
                    answer.put("data", "file://" + file.getAbsolutePath());
                } catch (IOException e) {
                    answer.put("error", e.toString());
                }
            }
            resp.setValue(answer);
        } else if ("delimage".equals(command.get("api")) && param.get("urls") instanceof List) {
            for (Object url : (List<?>) param.get("urls")) {
                File file = new File(String.valueOf(url).replaceFirst("^file://", ""));
                if (folder.getAbsoluteFile().equals(file.getParentFile())) {
                    file.delete();
                }
            }
        }
    }
}
