// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads.rewarded.RewardedAdLoader): every load answers "loaded"
// on the main looper with a stand-in ad.
package com.yandex.mobile.ads.rewarded;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdRequest;

public class RewardedAdLoader {
    public RewardedAdLoader(Context context) {
    }

    public void loadAd(AdRequest adRequest, final RewardedAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdLoaded(new RewardedAd());
            }
        });
    }
}
