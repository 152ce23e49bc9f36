package com.torbetia.alexandrov.ad;

/**
 * An activity that can put native ads into its own views.
 */
public interface NativeAdListener extends AdListener {
    boolean isNativeAdExpected(String adId);

    /**
     * A native ad of the channel with this id is ready to be shown.
     */
    void onNativeAdLoaded(int adChannelId);

    void showNativeAd(Object nativeAd);

    void onNativeAdDestroyed(Object nativeAd);
}
