package com.torbetia.alexandrov.library.db;

import com.torbetia.alexandrov.library.LibraryApplication;

/**
 * Base of the table helpers: they share the application's DbHelper.
 */
public class WrapperDbHelper {
    protected DbHelper m_dbHelper;

    public WrapperDbHelper() {
        // Every helper gets the application's single DbHelper rather than its own.
        m_dbHelper = LibraryApplication.getInstance().getDbHelper();
    }
}
