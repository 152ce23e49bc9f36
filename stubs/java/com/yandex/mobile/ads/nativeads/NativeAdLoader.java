// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads.nativeads.NativeAdLoader): every load answers "loaded" on
// the main looper with a stand-in native ad.
package com.yandex.mobile.ads.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdRequest;

public class NativeAdLoader {
    public NativeAdLoader(Context context) {
    }

    public void loadAd(AdRequest adRequest, final NativeAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdLoaded(new NativeAd());
            }
        });
    }
}
