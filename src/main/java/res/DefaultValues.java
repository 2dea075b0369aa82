/*
 * Default values; textColor is an ARGB colour literal, opaque white, not a resource id.
 */
package res;

import bys.R;

/** Resource ids under the names the code uses. */
public final class DefaultValues {
    public static final int textColor = 0xFFFFFFFF;
}
