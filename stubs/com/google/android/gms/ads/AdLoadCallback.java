// Stand-in for Google Mobile Ads (play-services-ads, not served here), which answers "no ads":
// the callback of an ad load, which here always fails.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
