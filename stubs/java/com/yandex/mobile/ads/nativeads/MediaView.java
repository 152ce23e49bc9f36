// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads.nativeads.MediaView): an empty frame for the ad layout.
package com.yandex.mobile.ads.nativeads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
