// Stand-in for Google Mobile Ads (play-services-ads, not served here), which answers "no ads":
// the callback of a full-screen ad; no full-screen ad is ever shown here.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
