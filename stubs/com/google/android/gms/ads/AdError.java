// Stand-in for Google Mobile Ads (play-services-ads, not served here), which answers "no ads":
// the error handed to the app's callbacks.
package com.google.android.gms.ads;

/**
 * Holds only a message; the real AdError also carries a code and a domain.
 */
public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
