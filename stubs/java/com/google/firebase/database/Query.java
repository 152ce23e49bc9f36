// Stands in for the Firebase Realtime Database Query (see FirebaseDatabase).
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

public class Query {
    final String m_path;

    Query(String path) {
        m_path = path;
    }

    /**
     * Reads the node now and answers on the main looper.
     */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        // Never calls onCancelled, unlike Firebase, which calls it on a denied read.
        final DataSnapshot snapshot = new DataSnapshot(new DatabaseReference(m_path), FirebaseDatabase.read(m_path));
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(snapshot));
    }
}
