/*
 * Supplies the shared library's application base with this app's own parts: the data engine, the
 * database helper, the settings manager, launch intents for the book preview and main screens, a
 * fallback ad setup and wallpaper loading. The settings singleton from getSettingsManager is read
 * by both startCommandActivity and loadWallpaper. The database helper is a single lazily created
 * instance that is guarded by the object's lock.
 */
package com.torbetia.alexandrov.app;

import android.content.Intent;

import com.torbetia.alexandrov.app.activities.AppBookPreviewActivity;
import com.torbetia.alexandrov.app.activities.MainActivity;
import com.torbetia.alexandrov.app.content.SettingsManager;
import com.torbetia.alexandrov.app.data.AppDataEngine;
import com.torbetia.alexandrov.app.db.AppDbHelper;
import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.activities.BaseActivity;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.data.DataEngine;
import com.torbetia.alexandrov.library.db.DbHelper;
import com.torbetia.alexandrov.library.manager.FileManager;
import com.torbetia.alexandrov.library.model.data.AppInfo;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

public class AppApplication extends LibraryApplication {
    @Override
    protected AppInfo.AdInfo getAdInfo() {
        AppInfo.AdInfo adInfo = super.getAdInfo();
        // A default is added only when the inherited ad info has no scenario entries: one
        // interstitial module keyed by a string resource, and the same module object goes into
        // both the bookInfo and read lists.
        if (adInfo.scenario.isEmpty()){
            AppInfo.AdModule module = new AppInfo.AdModule();
            module.provider = "appodeal";
            module.type = "interstitial";
            module.id = getString(R.string.appodeal_ad_key);
            adInfo.scenario.bookInfo.add(module);
            adInfo.scenario.read.add(module);
        }
        return adInfo;
    }

    @Override
    public String getAppVersionName() {
        return BuildConfig.VERSION_NAME;
    }

    @Override
    public String getAppPackageName() {
        return getPackageName();
    }

    @Override
    public void startCommandActivity(BaseActivity activity, int command) {
        // A command of -1 asks for a default: the stored previous_command, with a fallback of 4
        // when the start-bookshelf setting is true and 2 when it is false. For example, with
        // nothing stored and that setting true, MainActivity starts with command 4.
        if (command == -1) {
            SettingsManager settingsManager = (SettingsManager) getSettingsManager();
            command = (int) settingsManager.get(
                "previous_command",
                (boolean) settingsManager.get(SettingsManager.SETTINGS_NAME_START_BOOKSHELF) ? 4 : 2);
        }
        activity.startActivity(MainActivity.getStartIntent(activity, command));
    }

    @Override
    public Intent getBookPreviewActivityStartIntent(BookInfo bookInfo, int bookNumber) {
        // bookNumber is not used, so the intent carries only the book.
        return AppBookPreviewActivity.getStartIntent(this, bookInfo);
    }

    @Override
    public DataEngine getDataEngine(DataEngine.IDataService service) {
        return new AppDataEngine(service);
    }

    private AppDbHelper m_dbHelper = null;

    @Override
    public synchronized DbHelper getDbHelper() {
        // One helper for the app, made again once it has been closed.
        if (m_dbHelper == null || !m_dbHelper.isOpen())
            m_dbHelper = new AppDbHelper(this);
        return m_dbHelper;
    }

    @Override
    public LibrarySettingsManager getSettingsManager() {
        return SettingsManager.getInstance(this);
    }

    @Override
    public RequestCreator loadWallpaper() {
        String wallpaperUrl = (String) ((SettingsManager) getSettingsManager()).get("wallpaper_file");
        RequestCreator rc;
        // A stored wallpaper_file path is resolved to a file, and with none stored the bundled
        // wallpaper drawable is used. The request is returned with no target, so the caller
        // decides where it loads.
        if (wallpaperUrl != null) {
            File file = FileManager.getInstance().getFile(wallpaperUrl);
            rc = Picasso.get().load(file);
        } else {
            rc = Picasso.get().load(R.drawable.wallpaper);
        }
        return rc;
    }
}
