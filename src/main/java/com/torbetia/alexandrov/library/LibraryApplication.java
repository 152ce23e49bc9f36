package com.torbetia.alexandrov.library;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.squareup.picasso.RequestCreator;
import com.torbetia.alexandrov.library.activities.BaseActivity;
import com.torbetia.alexandrov.library.ad.LibraryChannelAdManager;
import com.torbetia.alexandrov.library.analytics.firebase.FirebaseEventSender;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.data.DataEngine;
import com.torbetia.alexandrov.library.db.DbHelper;
import com.torbetia.alexandrov.library.events.Event;
import com.torbetia.alexandrov.library.events.EventBus;
import com.torbetia.alexandrov.library.model.data.AppInfo;
import com.torbetia.alexandrov.library.model.data.BookInfo;

/**
 * The library's application: one instance per process, reached through getInstance(). It runs the
 * data engine (posting the events of ended tasks on the EventBus) and owns the ad manager and the
 * analytics sender; the app subclass supplies the app-specific parts.
 */
public abstract class LibraryApplication extends Application implements DataEngine.IDataService {
    /**
     * Set only in onCreate, so the static getters below throw NullPointerException if called
     * before the application is created.
     */
    private static LibraryApplication m_instance;

    private LibraryChannelAdManager m_channelAdManager;
    private FirebaseEventSender m_firebaseEventSender;

    public static LibraryApplication getInstance() {
        return m_instance;
    }

    public static LibraryChannelAdManager getChannelAdManager() {
        return m_instance.m_channelAdManager;
    }

    public static boolean isDebug() {
        // This is true only for a build marked debuggable in its manifest; the app's state does
        // not change it.
        return (m_instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must come before the managers are built: the LibraryChannelAdManager constructor
        // reads getInstance().
        m_instance = this;

        // the engine created here is the running one (DataEngine.startDataTask)
        getDataEngine(this);
        m_firebaseEventSender = new FirebaseEventSender(this);
        m_channelAdManager = new LibraryChannelAdManager();
    }

    @Override
    public void onDataTaskEnd(Event event) {
        EventBus.send(event);
    }

    /**
     * The ad settings of the stored app info, or the defaults of a new one.
     */
    protected AppInfo.AdInfo getAdInfo() {
        return getSettingsManager().getObject("app_info", AppInfo.class, true).adSetting;
    }

    public void initAd() {
        getChannelAdManager().init(getAdInfo());
    }

    public FirebaseEventSender getFirebaseEventSender() {
        return m_firebaseEventSender;
    }

    /**
     * The contact link of the app info, else R.string.uri_contact.
     */
    public String getContactLink() {
        AppInfo appInfo = getSettingsManager().getObject("app_info", AppInfo.class);
        if (appInfo != null && !TextUtils.isEmpty(appInfo.contact)) {
            return appInfo.contact;
        }
        return getString(R.string.uri_contact);
    }

    public String getAppGroupLink() {
        return getString(R.string.uri_app_group);
    }

    public abstract String getAppVersionName();

    public abstract String getAppPackageName();

    /**
     * Opens the screen of the command; -1 stands for the previous command.
     */
    public abstract void startCommandActivity(BaseActivity activity, int command);

    /**
     * bookNumber is passed through to the subclass; its meaning is not defined here.
     */
    public abstract Intent getBookPreviewActivityStartIntent(BookInfo bookInfo, int bookNumber);

    public abstract DataEngine getDataEngine(DataEngine.IDataService service);

    public abstract DbHelper getDbHelper();

    public abstract LibrarySettingsManager getSettingsManager();

    public abstract RequestCreator loadWallpaper();
}
