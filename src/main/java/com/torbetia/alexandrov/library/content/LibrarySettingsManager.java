package com.torbetia.alexandrov.library.content;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Key/value settings over SharedPreferences. Plain values keep their type (Boolean, Integer,
 * Long, Float, String); objects are stored as Gson JSON. A key with no stored value reads as its
 * registered default (see setDefault), or null. Listeners hear every change, on the thread that
 * made it.
 */
public class LibrarySettingsManager {
    public static final String SETTINGS_NAME_KEEP_SCREEN_ON = "keep_screen_on";
    public static final String SETTINGS_NAME_BOOK_ORIENTATION = "book_orientation";
    public static final String SETTINGS_NAME_START_BOOKSHELF = "start_bookshelf";
    public static final String SETTINGS_NAME_HIDE_FAB_READ = "hide_fab_read";
    public static final String SETTINGS_NAME_HIDE_READ_BOOKS = "hide_read_books";
    public static final String SETTINGS_NAME_SHOW_CYCLES_BOOKSHELF = "show_cycles_bookshelf";
    public static final String SETTINGS_NAME_SHOW_PROGRESS_BOOKSHELF = "show_progress_bookshelf";
    public static final String SETTINGS_NAME_USE_EXTERNAL_MEMORY = "use_external_memory";
    public static final String SETTINGS_NAME_BOOK_FONT_NAME = "book_font_name";

    public interface ISettingsListener {
        void onSettingChanged(String settingsName);
    }

    private static final String PREFERENCES_NAME = "settings";

    private SharedPreferences m_preferences;
    private final HashMap<String, Object> m_defaults = new HashMap<>();
    /**
     * Copy-on-write, so a listener may unregister itself while it is being notified.
     */
    private final List<ISettingsListener> m_listeners = new CopyOnWriteArrayList<>();
    private final Gson m_gson = new Gson();

    protected LibrarySettingsManager(Context context) {
        m_preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    protected void setDefault(String key, Object value) {
        m_defaults.put(key, value);
    }

    public SharedPreferences getSharedPreferences() {
        return m_preferences;
    }

    /**
     * Takes the preferences anew after they were rewritten as a whole (app data restore).
     */
    public void refresh(Context context) {
        // Listeners and defaults stay; only the preferences handle is replaced.
        m_preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        // The value keeps its stored type. The cast is unchecked, so a wrong T fails where the
        // caller uses the value, not here.
        Object value = m_preferences.getAll().get(key);
        // An absent key falls back to the registered default, or null when none was registered.
        return (T) (value != null ? value : m_defaults.get(key));
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key, T def) {
        Object value = m_preferences.getAll().get(key);
        // Registered defaults are not used here; def takes their place.
        return value != null ? (T) value : def;
    }

    /**
     * Values other than Boolean, Integer, Long and Float are stored as String; null removes the
     * key.
     */
    public void set(String key, Object value) {
        SharedPreferences.Editor editor = m_preferences.edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Any other object is cast to String, so a non-String value throws ClassCastException
            // here. Objects go through setObject.
            editor.putString(key, (String) value);
        }
        // apply updates the in-memory values at once and writes to disk later, so listeners
        // notified next already read the new value.
        editor.apply();
        notifyListeners(key);
    }

    public <T> T getObject(String key, Class<T> cls) {
        String json = m_preferences.getString(key, null);
        // Only String values are read here. A key stored with another type makes getString throw
        // ClassCastException.
        return json != null ? m_gson.fromJson(json, cls) : null;
    }

    /**
     * With create set, an absent object is returned as a new instance (not stored).
     */
    public <T> T getObject(String key, Class<T> cls, boolean create) {
        T object = getObject(key, cls);
        if (object == null && create) {
            try {
                // Needs a no-argument constructor; any failure is rethrown unchecked.
                object = cls.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return object;
    }

    public void setObject(String key, Object object) {
        // Gson writes a null object as "null", which getObject reads back as null.
        m_preferences.edit().putString(key, m_gson.toJson(object)).apply();
        notifyListeners(key);
    }

    public void remove(String key) {
        m_preferences.edit().remove(key).apply();
        notifyListeners(key);
    }

    public void registerSettingsListener(ISettingsListener listener) {
        // A listener is held once; registering it again does nothing.
        if (!m_listeners.contains(listener)) {
            m_listeners.add(listener);
        }
    }

    public void unregisterSettingsListener(ISettingsListener listener) {
        m_listeners.remove(listener);
    }

    private void notifyListeners(String key) {
        for (ISettingsListener listener : m_listeners) {
            listener.onSettingChanged(key);
        }
    }
}
