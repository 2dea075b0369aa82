// Stand-in for Google Play services being installed on the device (the Robolectric host has none):
// GoogleApiAvailability reports them available, so the app's sign-in code goes on to the
// sign-in stand-in (com.google.android.gms.auth.api.Auth) instead of an error dialog. A test may
// set another code (e.g. SERVICE_MISSING) for a device without them, and sets SUCCESS back.
package standin;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {
    /**
     * Static, so one value holds for every GoogleApiAvailability object and every later test in
     * the same JVM until something assigns it again.
     */
    public static int availability = ConnectionResult.SUCCESS;

    /**
     * Robolectric runs this in place of the real method; the context is ignored and the stored
     * code comes back unchanged.
     */
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return availability;
    }
}
