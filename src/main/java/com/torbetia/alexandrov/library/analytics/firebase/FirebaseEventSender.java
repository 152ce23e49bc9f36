package com.torbetia.alexandrov.library.analytics.firebase;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.torbetia.alexandrov.library.model.data.BookInfo;

/**
 * The app's analytics events, logged through Firebase Analytics.
 */
public class FirebaseEventSender {
    private FirebaseAnalytics m_firebaseAnalytics;

    /**
     * getInstance gives the app-wide Firebase Analytics instance, so every sender logs through the
     * same one.
     */
    public FirebaseEventSender(Context context) {
        m_firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public void sendEventBookOpen(BookInfo bookInfo) {
        Bundle bundle = new Bundle();
        bundle.putString("book_id", bookInfo.id);
        bundle.putString("book_title", bookInfo.title);
        // Event and parameter names are matched as they stand on the analytics side; renaming one
        // splits its data.
        m_firebaseAnalytics.logEvent("book_open", bundle);
    }

    public void sendEventAd(String adName, String place) {
        Bundle bundle = new Bundle();
        bundle.putString("ad_name", adName);
        bundle.putString("place", place);
        m_firebaseAnalytics.logEvent("ad_show", bundle);
    }
}
