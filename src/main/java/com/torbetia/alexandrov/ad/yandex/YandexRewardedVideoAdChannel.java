/*
 * Loads and shows Yandex rewarded ads, following the same request, load and show path as the
 * interstitial channel. The difference is how a view ends: m_rewarded is reset on the UI thread
 * just before each show and set by the reward callback. Its value is then passed to onAdClosed on
 * dismissal, so a viewer who leaves before the reward produces onAdClosed(false). Shared state:
 * m_ad (one loaded, unshown ad), the loader and the current event listener.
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
import com.yandex.mobile.ads.rewarded.Reward;
import com.yandex.mobile.ads.rewarded.RewardedAd;
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoader;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class YandexRewardedVideoAdChannel extends AdChannel {

    private RewardedAd m_ad = null;
    private RewardedAdEventListener m_adEventListener = null;
    private String adId;
    /**
     * The reward outcome of the ad being shown, read when that ad is dismissed.
     */
    private boolean m_rewarded = false;

    private RewardedAdLoader mRewardedAdLoader = null;


    public YandexRewardedVideoAdChannel(int id, String adId, List<AdChannelGroupParam> groupParams) {
        super(id, adId, groupParams);
        this.adId  = adId;
    }

    @Override
    protected void requestAd() {

        Application application = m_manager.getApplication();
        try {
            if (m_manager.isSourceAccessible()) {
                Log.i(m_adId, "Start load AD");
                // A fresh loader is built on every request that finds the source accessible.
                mRewardedAdLoader = new RewardedAdLoader(application);

                // The event listener is built here and set on the ad that this load brings.
                    m_adEventListener = new RewardedAdEventListener() {
                        @Override
                        public void onAdShown() {
                            onAdOpened();

                        }

                        @Override
                        public void onAdDismissed() {
                            // Reports whether a reward came before the dismissal. With no reward,
                            // the close is false.
                            onAdClosed(m_rewarded);
                        }

                        @Override
                        public void onRewarded(@NonNull Reward reward) {
                            // The view counts as finished when the reward arrives, which precedes
                            // the close reported on dismissal.
                            m_rewarded = true;
                            onAdFinished();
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
                loadRewardedAd();

            } else {
                Log.i(m_adId, "Source is inaccessible");
                // When the source is inaccessible, a retry is scheduled in 5 minutes.
                scheduleRequestAd(TimeUnit.MINUTES.toMillis(5));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions while building the loader or starting the load are logged and retried on
            // the same 5-minute delay.
            scheduleRequestAd(TimeUnit.MINUTES.toMillis(5));
        }

    }

    private void loadRewardedAd(){
        // Null only if requestAd has not yet created a loader.
        if(mRewardedAdLoader != null){
            RewardedAdLoadListener adLoadListener = new RewardedAdLoadListener() {
                @Override
                public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                    m_ad = rewardedAd;
                    // Attaches the listener built by the requestAd that started this load, so
                    // reward and dismissal reach this channel.
                    m_ad.setAdEventListener(m_adEventListener);
                    YandexRewardedVideoAdChannel.this.onAdLoaded();
                }

                @Override
                public void onAdFailedToLoad(@NonNull AdRequestError adRequestError) {
                    // Failure only notifies the base class; this path schedules no retry of its
                    // own.
                    YandexRewardedVideoAdChannel.this.onAdFailedToLoad();
                }
            };
            final AdRequest adRequest = new AdRequest.Builder(m_adId).build();
            mRewardedAdLoader.loadAd(adRequest,adLoadListener);
        }
    }

    @Override
    protected boolean isAdReady() {
        // True only with an activity and a stored ad; showAd applies the same checks.
        return (getActivity() != null) && m_ad != null;
    }

    @Override
    protected synchronized boolean showAd() {
        Activity activity = getActivity();
        if (activity == null || m_ad == null)
            return false;

        Log.i(m_adId, "Show AD");
        // m_ad is cleared before the SDK show call is posted to the UI thread, so a second showAd
        // finds no ad. Another load is requested 1 s later.
        final RewardedAd ad = m_ad;
        m_ad = null;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reset right before the show, so a reward from an earlier ad cannot mark this one
                // as rewarded.
                m_rewarded = false;
                ad.show(activity);

                scheduleRequestAd(TimeUnit.SECONDS.toMillis(1));
            }
        });

        return true;
    }


}
