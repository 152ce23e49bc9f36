package com.torbetia.alexandrov.app.content;

import android.content.Context;

import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.content.SortType;

/**
 * The app's settings and their defaults. Keys that callers cast or unbox have a non-null default;
 * the others (strings, stored objects) read as null until set.
 */
public class SettingsManager extends LibrarySettingsManager {
    /** Book orientation default: neither portrait nor landscape, so the user's rotation applies. */
    private static final int ORIENTATION_AUTO = -1;

    private static SettingsManager m_instance;

    /**
     * Synchronized so two threads cannot build two instances. The application context is kept, so
     * no activity is held.
     */
    public static synchronized SettingsManager getInstance(Context context) {
        if (m_instance == null) {
            m_instance = new SettingsManager(context.getApplicationContext());
        }
        return m_instance;
    }

    private SettingsManager(Context context) {
        super(context);

        // Defaults are set here, before the instance is handed out, so every read through
        // getInstance sees them.
        setDefault(SETTINGS_NAME_KEEP_SCREEN_ON, false);
        // A plain int setting; -1 matches neither portrait nor landscape.
        setDefault(SETTINGS_NAME_BOOK_ORIENTATION, ORIENTATION_AUTO);
        setDefault(SETTINGS_NAME_START_BOOKSHELF, false);
        setDefault(SETTINGS_NAME_HIDE_FAB_READ, false);
        setDefault(SETTINGS_NAME_HIDE_READ_BOOKS, false);
        setDefault(SETTINGS_NAME_SHOW_CYCLES_BOOKSHELF, false);
        setDefault(SETTINGS_NAME_SHOW_PROGRESS_BOOKSHELF, true);
        setDefault(SETTINGS_NAME_USE_EXTERNAL_MEMORY, false);
        setDefault(SETTINGS_NAME_BOOK_FONT_NAME,
                context.getString(com.torbetia.alexandrov.library.R.string.font_name_droid_serif));

        // Stored as the enum's int form, so the reader must convert it back with the same mapping.
        setDefault("sort_bookshelf", SortType.Date.toInt());

        // catalogue versions: -1 = nothing loaded / shown yet
        setDefault("db_version_books", -1);
        setDefault("db_version_fanfics", -1);
        setDefault("db_version_shown_books", -1);
        setDefault("db_version_shown_fanfics", -1);
        setDefault("db_version_applications", -1);
        setDefault("db_version_ads", -1);
        setDefault("db_version_devices", -1);

        // These flags start false until the matching step has happened.
        setDefault("new_books", false);
        setDefault("new_fanfics", false);
        setDefault("notified_custom_ads", 0);
        setDefault("app_data_copied", false);
        setDefault("promoted", false);
        setDefault("registered", false);
    }
}
