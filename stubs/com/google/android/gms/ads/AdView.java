// Stand-in for Google Mobile Ads (play-services-ads, not served here), which answers "no ads":
// a banner view (inflatable from XML) that stays empty; loadAd reports a failed load to its
// listener on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener listener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * The request is ignored; the real AdView uses it to fetch a banner and calls onAdLoaded on
     * success.
     */
    public void loadAd(AdRequest request) {
        final AdListener l = listener;
        if (l != null) {
            new Handler(Looper.getMainLooper()).post(() -> l.onAdFailedToLoad(new LoadAdError("No ad to show (ads stand-in).")));
        }
    }
}
