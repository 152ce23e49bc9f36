// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads.common.AdError).
package com.yandex.mobile.ads.common;

public class AdError {
}
