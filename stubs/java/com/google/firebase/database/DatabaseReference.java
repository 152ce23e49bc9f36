// Stands in for the Firebase Realtime Database DatabaseReference (see FirebaseDatabase).
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError databaseError, DatabaseReference databaseReference);
    }

    DatabaseReference(String path) {
        super(String.join("/", FirebaseDatabase.split(path)));
    }

    public DatabaseReference child(String path) {
        // There is no key check here. Firebase rejects paths holding . # $ [ or ].
        return new DatabaseReference(m_path + "/" + path);
    }

    public void setValue(Object value) {
        FirebaseDatabase.write(Collections.singletonMap(m_path, value));
    }

    public void removeValue() {
        setValue(null);
    }

    /**
     * Writes every child path in one go, then answers on the main looper.
     */
    public void updateChildren(Map<String, Object> update, final CompletionListener listener) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            values.put(m_path + "/" + entry.getKey(), entry.getValue());
        }
        FirebaseDatabase.write(values);
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(null, this));
    }
}
