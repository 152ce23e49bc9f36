package com.torbetia.alexandrov.app.data.task;

import com.google.firebase.database.DataSnapshot;
import com.torbetia.alexandrov.app.data.AppDataEngine;
import com.torbetia.alexandrov.app.model.data.FileDb;
import com.torbetia.alexandrov.library.data.DataTaskData;
import com.torbetia.alexandrov.library.data.task.DbObjectArrayDownloadTask;
import com.torbetia.alexandrov.library.db.AdDbHelper;
import com.torbetia.alexandrov.library.model.data.Ad;
import com.torbetia.alexandrov.library.utils.AdUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The offline (house) ads. An ad is stored once its cover is in the app's storage; stored ads that
 * left the list are deleted with their covers. Its version is app_info's dbVersion.moreApps.
 */
public class AppAdArrayDownloadTask extends DbObjectArrayDownloadTask<Ad> {
    private AdDbHelper m_adDbHelper = new AdDbHelper();

    public AppAdArrayDownloadTask(AppDataEngine engine, DataTaskData data) {
        super(engine, data, ContentType.Ads);
    }

    @Override
    protected boolean isDownloadNecessary() {
        // Decided by AppDataEngine alone, not by this task's state.
        return AppDataEngine.isAdsDownloadNecessary();
    }

    @Override
    protected List<Ad> loadFromFile() {
        FileDb fileDb = AppDataEngine.getFileDb();
        // No file database gives null, while a file without an ads list gives an empty list.
        if (fileDb == null) return null;
        return fileDb.ads != null ? fileDb.ads : new ArrayList<Ad>();
    }

    @Override
    protected Ad createObject(DataSnapshot snapshot) {
        return snapshot.getValue(Ad.class);
    }

    @Override
    protected List<Ad> getAll() {
        return m_adDbHelper.getAll();
    }

    @Override
    protected void save(List<Ad> ads) {
        // Deletes run first, and matching uses Ad.equals, so a stored ad counts as kept only when
        // it equals one in the new list.
        for (Ad ad : m_adDbHelper.getAll()) {
            if (!ads.contains(ad)) {
                AdUtils.deleteAd(ad);
            }
        }
        for (Ad ad : ads) {
            // An ad whose download fails is not stored. If it was stored before, it stays as it
            // was, since it is in the list and so was not deleted.
            if (AdUtils.downloadAd(ad)) {
                m_adDbHelper.set(ad);
            }
        }
    }
}
