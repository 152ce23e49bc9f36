// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads.interstitial.InterstitialAdLoader): every load answers
// "loaded" on the main looper with a stand-in ad.
package com.yandex.mobile.ads.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdRequest;

public class InterstitialAdLoader {
    public InterstitialAdLoader(Context context) {
    }

    public void loadAd(AdRequest adRequest, final InterstitialAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdLoaded(new InterstitialAd());
            }
        });
    }
}
