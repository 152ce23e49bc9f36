// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads.nativeads.NativeAdViewBinder).
// The builder takes any View as the ad view, since AdUtils passes the Google NativeAdView. Only
// the text views that the stand-in ad fills are kept.
package com.yandex.mobile.ads.nativeads;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class NativeAdViewBinder {
    TextView m_titleView;
    TextView m_bodyView;
    TextView m_callToActionView;
    TextView m_domainView;

    private NativeAdViewBinder() {
    }

    public static class Builder {
        private final NativeAdViewBinder m_binder;

        public Builder(View nativeAdView) {
            m_binder = new NativeAdViewBinder();
        }

        public Builder setTitleView(TextView view) {
            m_binder.m_titleView = view;
            return this;
        }

        public Builder setBodyView(TextView view) {
            m_binder.m_bodyView = view;
            return this;
        }

        public Builder setCallToActionView(TextView view) {
            m_binder.m_callToActionView = view;
            return this;
        }

        public Builder setIconView(ImageView view) {
            return this;
        }

        public Builder setMediaView(MediaView view) {
            return this;
        }

        public Builder setPriceView(TextView view) {
            return this;
        }

        public Builder setDomainView(TextView view) {
            m_binder.m_domainView = view;
            return this;
        }

        public Builder setRatingView(View view) {
            return this;
        }

        public NativeAdViewBinder build() {
            return m_binder;
        }
    }
}
