// Stand-in for the Appodeal SDK (com.appodeal.ads.NativeAd). Nothing in the app loads one.
package com.appodeal.ads;

public interface NativeAd {
}
