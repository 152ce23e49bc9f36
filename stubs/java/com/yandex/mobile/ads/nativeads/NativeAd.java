// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads.nativeads.NativeAd): a stand-in ad whose binding writes
// fixed texts into the bound views.
package com.yandex.mobile.ads.nativeads;

public class NativeAd {
    NativeAd() {
    }

    public void bindNativeAd(NativeAdViewBinder binder) {
        if (binder.m_titleView != null) binder.m_titleView.setText("Stand-in native ad");
        if (binder.m_bodyView != null) binder.m_bodyView.setText("A local stand-in for a Yandex native ad.");
        if (binder.m_callToActionView != null) binder.m_callToActionView.setText("Open");
        if (binder.m_domainView != null) binder.m_domainView.setText("example.invalid");
    }
}
