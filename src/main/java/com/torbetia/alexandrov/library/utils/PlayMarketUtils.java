package com.torbetia.alexandrov.library.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class PlayMarketUtils {
    private static final String URI_MARKET = "market://details?id=";
    private static final String URI_MARKET_WEB = "https://play.google.com/store/apps/details?id=";

    public interface ICheckPlayMarketListener {
        void onPlayMarketChecked(boolean playMarketFound);
    }

    /**
     * Opens the app's page in the Play Market app, or on the web when no market app is there.
     */
    public static void openPlayMarket(Context context, String packageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URI_MARKET + packageName)));
        } catch (ActivityNotFoundException e) {
            // If nothing handles the https link either, this throws out to the caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URI_MARKET_WEB + packageName)));
        }
    }

    /**
     * Reports whether an app that opens market:// links for this package is installed.
     */
    public static void checkPlayMarket(Activity activity, String packageName, ICheckPlayMarketListener listener) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URI_MARKET + packageName));
        // This check is synchronous, so the listener is called before the method returns.
        boolean found = intent.resolveActivity(activity.getPackageManager()) != null;
        listener.onPlayMarketChecked(found);
    }
}
