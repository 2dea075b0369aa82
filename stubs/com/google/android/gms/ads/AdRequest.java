// Stand-in for Google Mobile Ads (play-services-ads, not served here), which answers "no ads":
// an ad request. It carries nothing, since no ad is ever asked of a network.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    /**
     * Builder has no setters here; the real one adds keywords and other options before build.
     */
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
