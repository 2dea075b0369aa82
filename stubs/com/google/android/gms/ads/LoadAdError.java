// Stand-in for Google Mobile Ads (play-services-ads, not served here), which answers "no ads":
// the error of a failed load, which every load here is.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message);
    }
}
