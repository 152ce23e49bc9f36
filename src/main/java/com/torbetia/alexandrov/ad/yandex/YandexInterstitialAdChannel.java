/*
 * Loads and shows Yandex interstitial ads for the channel's ad unit m_adId. requestAd first checks
 * that the source is accessible, then builds a fresh loader and event listener and hands off to
 * loadInterstitialAd. When the load succeeds, the ad is kept in m_ad with that listener attached,
 * and the base class is notified. showAd takes m_ad, shows it on the UI thread and schedules the
 * next request 1 s later. An inaccessible source or an exception during the request leads to a
 * retry after 5 minutes (300000 ms).
 */
package com.torbetia.alexandrov.ad.yandex;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torbetia.alexandrov.ad.AdChannel;
import com.torbetia.alexandrov.ad.AdChannelGroupParam;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class YandexInterstitialAdChannel extends AdChannel {
    /**
     * Non-null means an ad is loaded and not yet shown. Both isAdReady and showAd test this field.
     */
    private InterstitialAd m_ad = null;
    private InterstitialAdEventListener m_adEventListener = null;

    private InterstitialAdLoader mInterstitialAdLoader = null;

    public YandexInterstitialAdChannel(int id, String adId, List<AdChannelGroupParam> groupParams) {
        super(id, adId, groupParams);
    }

    @Override
    protected void requestAd() {
        Application application = m_manager.getApplication();
        try {

            if (m_manager.isSourceAccessible()) {
                Log.i(m_adId, "Start load AD");

                // A new loader is created on every request, replacing the previous one.
                mInterstitialAdLoader = new InterstitialAdLoader(application);

                // The event listener is built here and set on the ad that this load brings.
                    m_adEventListener = new InterstitialAdEventListener() {
                        @Override
                        public void onAdShown() {
                            onAdOpened();
                        }

                        @Override
                        public void onAdDismissed() {
                            // Every dismissal is reported as a finished view followed by
                            // onAdClosed(true). Interstitials have no partial-view outcome here.
                            onAdFinished();
                            onAdClosed(true);
                        }

                        @Override
                        public void onAdClicked() {

                        }

                        @Override
                        public void onAdFailedToShow(@NonNull AdError adError) {
                            // The ad never showed: the caller is released as by a close.
                            onAdClosed(false);
                        }

                        @Override
                        public void onAdImpression(@Nullable ImpressionData impressionData) {

                        }
                    };
                loadInterstitialAd();
            } else {
                Log.i(m_adId, "Source is inaccessible");
                scheduleRequestAd(TimeUnit.MINUTES.toMillis(5));
            }
        } catch (Exception e) {
            // Exceptions from creating the loader or starting the load are logged, then retried
            // after the same 5-minute delay as an inaccessible source.
            e.printStackTrace();
            scheduleRequestAd(TimeUnit.MINUTES.toMillis(5));
        }

    }

    private void loadInterstitialAd(){
        // mInterstitialAdLoader is assigned by requestAd just before this call. It is null only if
        // no request has reached that point.
        if (mInterstitialAdLoader != null) {
            final AdRequest adRequest = new AdRequest.Builder(m_adId).build();
            InterstitialAdLoadListener adLoadListener = new InterstitialAdLoadListener() {
                @Override
                public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                    m_ad = interstitialAd;
                    // Attaches the listener built by the same requestAd call, so the show
                    // callbacks of this ad reach this channel.
                    m_ad.setAdEventListener(m_adEventListener);
                    YandexInterstitialAdChannel.this.onAdLoaded();
                }

                @Override
                public void onAdFailedToLoad(@NonNull AdRequestError adRequestError) {
                    // A load failure only notifies the base class. No retry is scheduled here,
                    // unlike the inaccessible-source and exception paths.
                    YandexInterstitialAdChannel.this.onAdFailedToLoad();
                }
            };
            mInterstitialAdLoader.loadAd(adRequest, adLoadListener);
        }
    }

    @Override
    protected boolean isAdReady() {
        // Readiness needs both a current activity and a stored ad, matching the checks showAd
        // makes.
        return (getActivity() != null) && m_ad != null;
    }

    @Override
    protected synchronized boolean showAd() {
        Activity activity = getActivity();
        if (activity == null || m_ad == null)
            return false;

        Log.i(m_adId, "Show AD");
        // m_ad is cleared before the SDK show call is posted to the UI thread, so a second showAd
        // finds no ad.
        final InterstitialAd ad = m_ad;
        m_ad = null;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ad.show(activity);

                // The next request is scheduled 1 s (1000 ms) after the show call. A replacement
                // ad can then load while this one is on screen.
                scheduleRequestAd(TimeUnit.SECONDS.toMillis(1));
            }
        });

        return true;
    }


}
