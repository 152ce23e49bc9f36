/*
 * Opens the app's SQLite database file at schema version 4 through the library DbHelper and adds
 * one app-specific migration step.
 */
package com.torbetia.alexandrov.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;
import com.torbetia.alexandrov.library.db.DbHelper;

public class AppDbHelper extends DbHelper
{

    protected static final String DATABASE_NAME = "database.db";
    private static final int DATABASE_VERSION = 4;

    public AppDbHelper(Context context)
    {
        super(context, DATABASE_NAME, DATABASE_VERSION);
    }

    @Override
    public String getDbFileName()
    {
        return DATABASE_NAME;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource)
    {
        super.onCreate(database, connectionSource);
    }

    @Override
    public void upgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion)
    {
        // An upgrade from version 3 runs only migrateTagGenre and skips the base upgrade entirely;
        // every other old version goes to the base implementation.
        switch (oldVersion)
        {
            case 3:
                migrateTagGenre(sqLiteDatabase, connectionSource);
                break;
            default:
                super.upgrade(sqLiteDatabase, connectionSource, oldVersion, newVersion);
                break;
        }
    }

}
