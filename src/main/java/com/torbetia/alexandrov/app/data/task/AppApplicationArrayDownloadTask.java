package com.torbetia.alexandrov.app.data.task;

import com.google.firebase.database.DataSnapshot;
import com.torbetia.alexandrov.app.data.AppDataEngine;
import com.torbetia.alexandrov.app.model.data.FileDb;
import com.torbetia.alexandrov.library.data.DataTaskData;
import com.torbetia.alexandrov.library.data.task.DbObjectArrayDownloadTask;
import com.torbetia.alexandrov.library.db.ApplicationDbHelper;
import com.torbetia.alexandrov.library.events.ApplicationEvent;
import com.torbetia.alexandrov.library.events.Event;
import com.torbetia.alexandrov.library.model.data.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * The "more apps" list. Its version is app_info's dbVersion.moreApps; the event tells whether some
 * application has not been viewed yet.
 */
public class AppApplicationArrayDownloadTask extends DbObjectArrayDownloadTask<Application> {
    private ApplicationDbHelper m_applicationDbHelper = new ApplicationDbHelper();

    public AppApplicationArrayDownloadTask(AppDataEngine engine, DataTaskData data) {
        super(engine, data, ContentType.Applications);
    }

    @Override
    protected boolean isDownloadNecessary() {
        return AppDataEngine.isApplicationsDownloadNecessary();
    }

    @Override
    protected List<Application> loadFromFile() {
        FileDb fileDb = AppDataEngine.getFileDb();
        if (fileDb == null) return null;
        // Same split as the ads: null for no file database, an empty list for a file without
        // applications.
        return fileDb.applications != null ? fileDb.applications : new ArrayList<Application>();
    }

    @Override
    protected Application createObject(DataSnapshot snapshot) {
        return snapshot.getValue(Application.class);
    }

    @Override
    protected List<Application> getAll() {
        return m_applicationDbHelper.getAll();
    }

    @Override
    protected void save(List<Application> applications) {
        // Entries are only set, never deleted, so applications dropped from the list stay stored.
        for (Application application : applications) {
            m_applicationDbHelper.set(application);
        }
    }

    @Override
    protected Event createEvent() {
        boolean newApps = false;
        // Scans everything stored, not just this download, so an unviewed application kept from
        // earlier still sets the flag.
        for (Application application : m_applicationDbHelper.getAll()) {
            if (!application.isViewed()) {
                newApps = true;
                // One unviewed application is enough.
                break;
            }
        }
        return new ApplicationEvent(m_data, newApps);
    }
}
