// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads.common.AdRequest): a plain request, no network.
package com.yandex.mobile.ads.common;

public class AdRequest {
    public static class Builder {
        public Builder(String adUnitId) {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
