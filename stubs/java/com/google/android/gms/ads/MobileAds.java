// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.MobileAds): the configuration is taken and not used.
package com.google.android.gms.ads;

public class MobileAds {
    public static void setRequestConfiguration(RequestConfiguration requestConfiguration) {
    }
}
