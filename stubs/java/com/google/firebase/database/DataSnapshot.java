// Stands in for the Firebase Realtime Database DataSnapshot (see FirebaseDatabase).
package com.google.firebase.database;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference m_ref;
    private final JsonElement m_value;

    DataSnapshot(DatabaseReference ref, JsonElement value) {
        m_ref = ref;
        m_value = value;
    }

    /**
     * The last segment of the path, null for the root.
     */
    public String getKey() {
        String[] keys = FirebaseDatabase.split(m_ref.m_path);
        return keys.length == 0 ? null : keys[keys.length - 1];
    }

    public DatabaseReference getRef() {
        return m_ref;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (m_value != null && m_value.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : m_value.getAsJsonObject().entrySet()) {
                children.add(new DataSnapshot(m_ref.child(entry.getKey()), entry.getValue()));
            }
        }
        return children;
    }

    public <T> T getValue(Class<T> valueType) {
        // Gson maps by field name, while Firebase maps through getters and public fields.
        return m_value == null ? null : FirebaseDatabase.GSON.fromJson(m_value, valueType);
    }
}
