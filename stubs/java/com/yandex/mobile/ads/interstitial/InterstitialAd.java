// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads.interstitial.InterstitialAd): show() reports shown, then
// dismissed, on the main looper, to the event listener set before the show.
package com.yandex.mobile.ads.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private InterstitialAdEventListener m_listener = null;

    InterstitialAd() {
    }

    public void setAdEventListener(InterstitialAdEventListener listener) {
        m_listener = listener;
    }

    public void show(Activity activity) {
        final InterstitialAdEventListener listener = m_listener;
        if (listener == null) return;
        Handler handler = new Handler(Looper.getMainLooper());
        // Never calls onAdImpression, which the SDK calls for each impression.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdShown();
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdDismissed();
            }
        });
    }
}
