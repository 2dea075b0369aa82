// Stand-in for Google Mobile Ads (play-services-ads, not served here), which answers "no ads":
// the listener of the SDK start.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
