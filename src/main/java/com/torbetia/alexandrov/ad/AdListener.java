package com.torbetia.alexandrov.ad;

/**
 * Told when a full-screen ad opens, closes, and is watched to its end.
 */
public interface AdListener {
    void onAdOpened(String adId);

    /**
     * finished is passed through exactly as ChannelAdManager.onAdClosed receives it.
     */
    void onAdClosed(String adId, boolean finished);

    void onAdFinished(String adId);
}
