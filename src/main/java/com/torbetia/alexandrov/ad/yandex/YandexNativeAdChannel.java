/*
 * Loads Yandex native ads and hands them to the current activity, which must implement
 * NativeAdListener to draw them. m_ad holds at most one loaded, unshown ad. m_showAds maps each
 * shown ad to the activity displaying it, so those ads can be reported destroyed on an activity
 * change. m_adLoading keeps loads from overlapping. Failed loads back off by doubling the delay,
 * and a success resets it.
 */
package com.torbetia.alexandrov.ad.yandex;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;

import com.torbetia.alexandrov.ad.AdChannel;
import com.torbetia.alexandrov.ad.AdChannelGroupParam;
import com.torbetia.alexandrov.ad.NativeAdListener;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.nativeads.NativeAd;
import com.yandex.mobile.ads.nativeads.NativeAdLoadListener;
import com.yandex.mobile.ads.nativeads.NativeAdLoader;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class YandexNativeAdChannel extends AdChannel {
    private NativeAd m_ad = null;

    /**
     * Guarded by the channel lock: it is written in showAd and walked in onActivityChanged, both
     * synchronized.
     */
    private final Map<NativeAd, Activity> m_showAds = new HashMap<>();
    private boolean m_adLoading = false;

    private NativeAdLoader mNativeAdLoader = null;

    public static final long AD_LOAD_RETRY_PERIOD = TimeUnit.SECONDS.toMillis(3);
    public static final int AD_LOAD_RETRY_MULTIPLIER = 2;

    /**
     * Current retry delay. The first failure doubles it before scheduling, giving 6000 ms, then
     * 12000 and 24000. Each success resets it to 3000.
     */
    private long m_adLoadRetry = AD_LOAD_RETRY_PERIOD;


    public YandexNativeAdChannel(int id, String adId, List<AdChannelGroupParam> groupParams) {
        super(id, adId, groupParams);
    }

    @Override
    protected synchronized void onActivityChanged(Activity activity) {
           for (Iterator<Map.Entry<NativeAd, Activity>> iterator = m_showAds.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<NativeAd, Activity> entry = iterator.next();
            // Entries are matched by identity against the activity passed in. Ads shown in other
            // activities stay recorded.
            if (entry.getValue() == activity) {
                NativeAd ad = entry.getKey();
                // Removing through the iterator keeps the loop valid; a direct map removal during
                // iteration would throw ConcurrentModificationException.
                iterator.remove();
                ((NativeAdListener) activity).onNativeAdDestroyed(ad);
            }
        }
        // Once stale ads are released, the current activity is offered a waiting ad or a new load
        // is scheduled.
        checkAdReadiness();
    }

    @Override
    protected void onGroupActivate(boolean newly) {
        // The newly flag is not used; every activation re-runs the same readiness check.
        checkAdReadiness();
    }

    @Override
    protected void requestAd() {
        // Only one load runs at a time. The flag is cleared in the load listener callbacks, or when
        // the load cannot start.
        if (m_adLoading)
            return;

        m_adLoading = true;

        Application application = m_manager.getApplication();
        try {
            mNativeAdLoader = new NativeAdLoader(application);

            loadNativeAd();

        } catch (Exception e) {
            e.printStackTrace();
            m_adLoading = false;
            scheduleRequestAd(TimeUnit.MINUTES.toMillis(5));
        }
    }

    @Override
    protected boolean isAdReady() {
        // Unlike the other channels, readiness also requires that the activity implement
        // NativeAdListener, because showing is delegated to it.
        return (getActivity() instanceof NativeAdListener) && m_ad != null;
    }

    @Override
    protected synchronized boolean showAd() {
        Activity activity = getActivity();
        if (!(activity instanceof NativeAdListener) || m_ad == null)
            return false;

        final NativeAdListener listener = (NativeAdListener) activity;
        // The activity can decline this ad unit. m_ad is then kept for a later call.
        if (!listener.isNativeAdExpected(m_adId))
            return false;

        Log.i(m_adId, "Show AD");
        // Recorded before m_ad is cleared, so the shown ad can later be reported destroyed for
        // this activity.
        m_showAds.put(m_ad, activity);
        final NativeAd ad = m_ad;
        m_ad = null;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.showNativeAd(ad);

                scheduleRequestAd(TimeUnit.SECONDS.toMillis(1));
            }
        });

        return true;
    }

    private void loadNativeAd(){
        if(mNativeAdLoader !=null){
            NativeAdLoadListener nativeAdLoadListener = new NativeAdLoadListener() {
                @Override
                public void onAdLoaded(@NonNull NativeAd nativeAd) {
                    // m_ad is replaced under the channel lock, the same lock showAd uses. A newer
                    // ad replaces an unshown older one, which is simply dropped.
                    synchronized (YandexNativeAdChannel.this) {
                        m_ad = nativeAd;
                    }

                    // Loading ends here, so a later requestAd can start another load.
                    m_adLoading = false;
                    m_adLoadRetry = AD_LOAD_RETRY_PERIOD;

                    Activity activity = getActivity();
                    // Only signals that channel m_id has an ad. Showing it still needs a separate
                    // showAd call.
                    if (activity instanceof NativeAdListener)
                        ((NativeAdListener) activity).onNativeAdLoaded(m_id);
                }

                @Override
                public void onAdFailedToLoad(@NonNull AdRequestError adRequestError) {
                    m_adLoading = false;
                    m_adLoadRetry *= AD_LOAD_RETRY_MULTIPLIER;
                    scheduleRequestAd(m_adLoadRetry);
                }


            };
            final AdRequest adRequest =  new AdRequest.Builder(m_adId).build();
            mNativeAdLoader.loadAd(adRequest,nativeAdLoadListener);
        }
    }

    /**
     * If an ad is waiting, the activity is told again. With no ad, a load is scheduled 1 s later,
     * but only when the activity expects this ad unit. A non-listener activity causes nothing.
     */
    private void checkAdReadiness() {
        Activity activity = getActivity();
        if (activity instanceof NativeAdListener) {
            if (m_ad != null)
                ((NativeAdListener) activity).onNativeAdLoaded(m_id);
            else if (((NativeAdListener) activity).isNativeAdExpected(m_adId))
                scheduleRequestAd(TimeUnit.SECONDS.toMillis(1));
        }
    }

    @Override
    protected void onGroupDeactivate(boolean leaving) {

    }
}
