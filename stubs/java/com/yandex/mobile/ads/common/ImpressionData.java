// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads.common.ImpressionData).
package com.yandex.mobile.ads.common;

public class ImpressionData {
}
