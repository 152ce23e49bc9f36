package com.torbetia.alexandrov.ad;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Loads and shows app open ads when the app comes to the foreground.
 */
public class AppOpenAdManager extends AdManager implements LifecycleObserver {
    /**
     * How long a loaded ad stays valid.
     */
    public static final long AD_EXPIRATION_PERIOD = TimeUnit.HOURS.toMillis(4);
    /**
     * Retry delay for failed loads, doubled after each failure and restored after a successful
     * load. For example, the waits go 3 s, 6 s, 12 s and so on.
     */
    public static final long AD_LOAD_RETRY_PERIOD = TimeUnit.SECONDS.toMillis(3);
    public static final int AD_LOAD_RETRY_MULTIPLIER = 2;
    protected String m_adId;
    private AppOpenAd m_ad = null;
    private boolean m_adLoading = false;
    private Date m_adExpiration = null;
    private long m_adLoadRetry = AD_LOAD_RETRY_PERIOD;
    /**
     * Starts as true so the first ON_START after construction shows nothing; skipAd() sets it
     * again to suppress the next foreground show.
     */
    private boolean m_skipAd = true;

    public AppOpenAdManager(Application application, String adId) {
        super(application);
        m_adId = adId;
        if (isDebug()) setTestDevice();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        if (m_skipAd)
            m_skipAd = false;
        else {
            if (m_ad != null) {
                // m_adExpiration is set together with m_ad in onAdLoaded, so it is non-null here.
                // An ad older than four hours is replaced rather than shown.
                if (new Date().after(m_adExpiration)) {
                    requestAd();
                } else if (!m_adOpened) {
                    showAd();
                }
            } else
                requestAd();
        }
    }

    @Override
    protected void setActivity(Activity activity) {
        super.setActivity(activity);
        // Loading starts as soon as an activity is available, because requestAd does nothing while
        // m_activity is null.
        if (m_ad == null && !m_adLoading) requestAd();
    }

    public void skipAd() {
        m_skipAd = true;
    }

    /**
     * Request an ad.
     */
    private synchronized void requestAd() {
        if (m_activity != null && !m_adLoading) {
            // The old ad is cleared before loading, so onStart never shows a stale ad while a new
            // one loads.
            m_ad = null;
            m_adLoading = true;

            // Load an ad.
            AppOpenAd.AppOpenAdLoadCallback loadCallback =
                    new AppOpenAd.AppOpenAdLoadCallback() {
                        @Override
                        public void onAdLoaded(AppOpenAd ad) {
                            // Called when an app open ad has loaded.
                            m_ad = ad;
                            m_adLoading = false;
                            m_adExpiration = new Date();
                            m_adExpiration.setTime(m_adExpiration.getTime() + AD_EXPIRATION_PERIOD);
                            m_adLoadRetry = AD_LOAD_RETRY_PERIOD;
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // Called when an app open ad has failed to load.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // m_adLoading stays true during the backoff, so other
                                    // requestAd calls are blocked until the retry runs.
                                    m_adLoading = false;
                                    m_adLoadRetry *= AD_LOAD_RETRY_MULTIPLIER;
                                    requestAd();
                                }
                            }, m_adLoadRetry);
                        }
                    };
            AdRequest request = new AdRequest.Builder().build();
            AppOpenAd.load(m_activity, m_adId, request, loadCallback);
        }
    }

    private void showAd() {
        if (m_activity != null) {
            // The caller has checked that m_ad is non-null; showAd itself does not check it.
            m_ad.setFullScreenContentCallback(
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            m_ad = null;
                            m_adOpened = false;
                            // After the ad is dismissed or fails to show, the next one is loaded
                            // at once, so an ad is ready for the next foreground.
                            requestAd();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            m_ad = null;
                            m_adOpened = false;
                            requestAd();
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // m_adOpened is already set before show(); wait for the ad to be dismissed
                        }
                    });
            // m_adOpened is set before show() so that an ON_START during the ad does not show it
            // again.
            m_adOpened = true;
            m_ad.show(m_activity);
        }
    }

    private void setTestDevice() {
        (new GetDeviceIdAsyncTask(m_application)).execute();
    }

    private boolean isDebug() {
        return (m_application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    static class GetDeviceIdAsyncTask extends AsyncTask<Void, Void, String> {
        Application m_application;

        GetDeviceIdAsyncTask(Application application) {
            m_application = application;
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(m_application);
                return adInfo.getId();
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String id) {
            super.onPostExecute(id);
            // The test-device id is applied only when the advertising id lookup succeeded; any
            // exception gives null and leaves the configuration unchanged.
            if (!TextUtils.isEmpty(id)) {
                RequestConfiguration.Builder configBuilder = new RequestConfiguration.Builder();
                configBuilder.setTestDeviceIds(Collections.singletonList(id));
                MobileAds.setRequestConfiguration(configBuilder.build());
            }
        }
    }
}
