/*
 * Exposes the raw alarm_sound resource id from bys.R under its own name.
 */
package res;

import bys.R;

/** Resource ids under the names the code uses. */
public final class RawIds {
    public static final int alarm_sound = R.raw.alarm_sound;
}
