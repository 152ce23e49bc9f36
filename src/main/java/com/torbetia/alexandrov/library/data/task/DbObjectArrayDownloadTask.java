package com.torbetia.alexandrov.library.data.task;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.data.DataEngine;
import com.torbetia.alexandrov.library.data.DataTask;
import com.torbetia.alexandrov.library.data.DataTaskData;
import com.torbetia.alexandrov.library.events.Event;
import com.torbetia.alexandrov.library.model.data.AppInfo;
import com.torbetia.alexandrov.library.model.data.DbObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Brings a catalogue table up to date: loads the list from the file database or from Firebase
 * (as the engine allows), lets each loaded row take the local state of its stored copy
 * (DbObject.merge), gives new rows the loading version and stores them all.
 */
public abstract class DbObjectArrayDownloadTask<T extends DbObject> extends DataTask {

    public enum ContentType {
        Books("books"),
        Fanfics("fanfics"),
        Applications("applications"),
        Ads("ads");

        /** The Firebase node of the list; its loaded version is kept in "db_version_" + key. */
        public final String key;

        ContentType(String key) {
            this.key = key;
        }
    }

    private ContentType m_contentType;

    /** Rows that were not stored before were loaded. */
    protected boolean m_newObjects = false;

    public DbObjectArrayDownloadTask(DataEngine engine, DataTaskData data, ContentType contentType) {
        super(engine, data);
        m_contentType = contentType;
    }

    protected abstract boolean isDownloadNecessary();

    /** The list from the file database, or null when there is none. */
    protected abstract List<T> loadFromFile();

    protected abstract T createObject(DataSnapshot snapshot);

    protected DatabaseReference getFirebaseReference() {
        return FirebaseDatabase.getInstance().getReference(m_contentType.key);
    }

    /** This content's version in app_info, -1 while there is none; apps and ads share moreApps. */
    protected int getLoadingDbVersion() {
        AppInfo appInfo = LibraryApplication.getInstance().getSettingsManager().getObject("app_info", AppInfo.class);
        if (appInfo == null) return -1;
        switch (m_contentType) {
            case Books:
                return appInfo.dbVersion.books;
            case Fanfics:
                return appInfo.dbVersion.fanfics;
            default:
                return appInfo.dbVersion.moreApps;
        }
    }

    protected void saveLoadedDbVersion(int version) {
        // Example: Fanfics at version 7 stores 7 under "db_version_fanfics", the key
        // DataEngine.isOlder reads.
        LibraryApplication.getInstance().getSettingsManager().set("db_version_" + m_contentType.key, version);
    }

    /** The stored rows of this content. */
    protected abstract List<T> getAll();

    /** Writes the merged rows. */
    protected abstract void save(List<T> objects);

    @Override
    protected Event doInBackground(Void... params) {
        if (!isDownloadNecessary()) {
            m_data.setTaskResult(DataTaskData.TaskResult.Unnecessary);
            return createEvent();
        }

        List<T> objects = null;
        // The file database wins when it is allowed, and Firebase is only tried otherwise; with
        // neither allowed, objects stays null and the task fails.
        if (isDownloadFileDbAllowed()) {
            objects = loadFromFile();
        } else if (m_engine.isDownloadFirebaseDbAllowed(m_contentType)) {
            objects = loadFromFirebase();
        }

        // A cancelled task fails without saving, even when the list did load.
        if (objects == null || isCancelled()) {
            m_data.setTaskResult(DataTaskData.TaskResult.Fail);
            return createEvent();
        }

        // Keyed by the object itself, so DbObject's equals and hashCode decide which loaded row
        // matches a stored one.
        HashMap<T, T> stored = new HashMap<>();
        for (T object : getAll()) {
            stored.put(object, object);
        }

        // With no app info this is -1, and new rows and the saved version then get -1.
        int version = getLoadingDbVersion();
        for (T object : objects) {
            T storedObject = stored.get(object);
            if (storedObject != null) {
                // Matched rows keep their stored state through merge; only unmatched rows get the
                // loading version.
                object.merge(storedObject);
            } else {
                object.setDbVersion(version);
                m_newObjects = true;
            }
        }

        // Only the loaded rows are passed on; stored rows missing from the load are not removed
        // here.
        save(objects);
        // Saved after the rows, so if saving the rows throws, the old version stays and the next
        // run loads again.
        saveLoadedDbVersion(version);

        m_data.setTaskResult(DataTaskData.TaskResult.Success);
        return createEvent();
    }

    // Firebase answers on the main looper; this background thread waits for it
    private List<T> loadFromFirebase() {
        final List<T> objects = new ArrayList<>();
        // An array so the listener can set it; it stays false when onCancelled ends the wait.
        final boolean[] loaded = { false };
        final CountDownLatch latch = new CountDownLatch(1);

        getFirebaseReference().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    objects.add(createObject(child));
                }
                loaded[0] = true;
                latch.countDown();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                latch.countDown();
            }
        });

        try {
            // There is no timeout: only a Firebase answer or an interruption ends the wait.
            latch.await();
        } catch (InterruptedException e) {
            return null;
        }
        return loaded[0] ? objects : null;
    }
}
