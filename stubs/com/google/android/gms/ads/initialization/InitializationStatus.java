// Stand-in for Google Mobile Ads (play-services-ads, not served here), which answers "no ads":
// the SDK start's status (no ad adapters to report on).
package com.google.android.gms.ads.initialization;

/**
 * No methods here; the real interface has getAdapterStatusMap.
 */
public interface InitializationStatus {
}
