/*
 * Named constants for the fade-in, fade-out and bounce animation resources.
 */
package res;

import bys.R;

/** Resource ids under the names the code uses. */
public final class AnimationIds {
    public static final int fadeIn = R.anim.fade_in;
    public static final int fadeOut = R.anim.fade_out;
    public static final int bounce = R.anim.bounce;
}
