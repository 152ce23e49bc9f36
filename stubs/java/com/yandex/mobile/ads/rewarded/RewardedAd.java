// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads.rewarded.RewardedAd): show() reports shown, rewarded, then
// dismissed, on the main looper, to the event listener set before the show.
package com.yandex.mobile.ads.rewarded;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class RewardedAd {
    private RewardedAdEventListener m_listener = null;

    RewardedAd() {
    }

    public void setAdEventListener(RewardedAdEventListener listener) {
        m_listener = listener;
    }

    public void show(Activity activity) {
        final RewardedAdEventListener listener = m_listener;
        if (listener == null) return;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdShown();
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRewarded(new Reward());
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
