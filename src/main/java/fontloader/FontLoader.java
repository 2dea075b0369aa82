/*
 * Keeps each asset typeface in a static map keyed by file name for the life of the process, so
 * repeated requests for one font reuse a single Typeface.
 */
package fontloader;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Loads a typeface from the Fonts folder of the assets; an empty name gives the default typeface.
 * Package fontloader (the code named it fonts): a fonts/ folder on the test class path hides the
 * system fonts of Robolectric's native graphics.
 */
public class FontLoader {
    private static final HashMap<String, Typeface> cache = new HashMap<>();

    public static Typeface load(Context context, String name) {
        if (name.isEmpty()) {
            return Typeface.DEFAULT;
        }
        Typeface typeface = cache.get(name);
        if (typeface == null) {
            // Only a successful load is stored; if createFromAsset throws, the name stays uncached
            // and the next call tries again.
            typeface = Typeface.createFromAsset(context.getAssets(), "Fonts/" + name);
            cache.put(name, typeface);
        }
        return typeface;
    }
}
