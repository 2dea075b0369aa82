// Stand-in for Google Mobile Ads (play-services-ads, not served here), which answers "no ads":
// the banner's listener. AdView only ever calls onAdFailedToLoad.
package com.google.android.gms.ads;

/**
 * The real AdListener also has onAdClicked and onAdImpression, which this stub lacks.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
