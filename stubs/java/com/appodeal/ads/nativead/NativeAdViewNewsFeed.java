// Stand-in for the Appodeal SDK (com.appodeal.ads.nativead.NativeAdViewNewsFeed): an empty frame
// for the ad layout; registerView keeps nothing.
package com.appodeal.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.appodeal.ads.NativeAd;

public class NativeAdViewNewsFeed extends FrameLayout {
    public NativeAdViewNewsFeed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void registerView(NativeAd nativeAd) {
    }
}
