/*
 * Holds the id of the font_names array resource.
 */
package res;

import bys.R;

/** Resource ids under the names the code uses. */
public final class ArrayIds {
    public static final int font_names = R.array.font_names;
}
