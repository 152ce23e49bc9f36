// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.nativead.MediaView): an empty frame for the ad layout.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
