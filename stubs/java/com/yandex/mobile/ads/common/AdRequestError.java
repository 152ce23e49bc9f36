// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads.common.AdRequestError).
package com.yandex.mobile.ads.common;

/**
 * Empty here; the SDK's AdRequestError carries a code and description.
 */
public class AdRequestError {
}
