/*
 * Provides the app-specific side of DataEngine. createTask maps each task type to a concrete
 * download task. File-db downloads are allowed and Firebase db downloads are refused. App info
 * tasks are built with a string read from Firebase Remote Config. getFileDb loads a locally saved
 * FileDb by parsing the JSON file whose path is stored in settings under "file_db".
 */
package com.torbetia.alexandrov.app.data;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.JsonParser;
import com.torbetia.alexandrov.app.AppApplication;
import com.torbetia.alexandrov.app.R;
import com.torbetia.alexandrov.app.content.SettingsManager;
import com.torbetia.alexandrov.app.data.task.AppAdArrayDownloadTask;
import com.torbetia.alexandrov.app.data.task.AppAppInfoDownloadTask;
import com.torbetia.alexandrov.app.data.task.AppApplicationArrayDownloadTask;
import com.torbetia.alexandrov.app.data.task.AppBookInfoArrayDownloadTask;
import com.torbetia.alexandrov.app.data.task.AppFileDbDownloadTask;
import com.torbetia.alexandrov.app.model.data.FileDb;
import com.torbetia.alexandrov.library.data.DataEngine;
import com.torbetia.alexandrov.library.data.DataTask;
import com.torbetia.alexandrov.library.data.DataTaskData;
import com.torbetia.alexandrov.library.data.task.DbObjectArrayDownloadTask;
import com.torbetia.alexandrov.library.manager.FileManager;
import com.torbetia.alexandrov.library.utils.SingletonGson;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class AppDataEngine extends DataEngine {

    public AppDataEngine(IDataService dataService) {
        super(dataService);
    }

    @Override
    protected boolean isDownloadFileDbAllowed() {
        return true;
    }

    @Override
    public boolean isDownloadFirebaseDbAllowed(DbObjectArrayDownloadTask.ContentType contentType) {
        // The switch has only a default branch, so every content type returns false.
        switch(contentType) {
            default:
                return false;
        }
    }

    @Override
    protected DataTask createTask(DataTaskData dataTaskData) {
        // Task types not listed below leave this null, and null is returned.
        DataTask task = null;

        switch(dataTaskData.getTaskType()) {
            // Both app info task types build the same task class; the Remote Config read runs each
            // time such a task is created.
            case PreDownloadAppInfo:
            case DownloadAppInfo:
                task = new AppAppInfoDownloadTask(this, dataTaskData, getUrlInfoFromFirebase());
                break;
            case DownloadFileDb:
                task = new AppFileDbDownloadTask(this, dataTaskData);
                break;
            case DownloadApplications:
                task = new AppApplicationArrayDownloadTask(this, dataTaskData);
                break;
            case DownloadAds:
                task = new AppAdArrayDownloadTask(this, dataTaskData);
                break;
            case DownloadBooks:
                // The same task class serves books and fanfics, told apart by the flag: false for
                // books, true for fanfics.
                task = new AppBookInfoArrayDownloadTask(this, dataTaskData, false);
                break;
            case DownloadFanfics:
                task = new AppBookInfoArrayDownloadTask(this, dataTaskData, true);
                break;
        }

        return task;
    }

    private String getUrlInfoFromFirebase() {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // Setting defaults, applying settings and fetchAndActivate all run asynchronously. So the
        // getString below returns whatever value is active at call time. Before any activation
        // this is the default from remote_config_defaults, and a value fetched here may only reach
        // a later call.
        firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600L)
                .build();

        firebaseRemoteConfig.setConfigSettingsAsync(configSettings);

        Task<Boolean> fetchAndActivateTask = firebaseRemoteConfig.fetchAndActivate();

        fetchAndActivateTask.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Log.d(getClass().getName(), "Fetch And Activate Succeeded");
            } else {
                Log.d(getClass().getName(), "Fetch Failed: " + task.getException().getMessage());
            }
        });

        // Reads the "ad_settings" key and passes its value to the app info task.
        return firebaseRemoteConfig.getString("ad_settings");
    }

    /**
     * Returns null when no path is stored, the file is absent, or reading fails with an
     * IOException.
     */
    public static FileDb getFileDb() {
        String filePathDb = (String)((SettingsManager)AppApplication.getInstance().getSettingsManager()).get("file_db");

        if (filePathDb != null) {
            File fileDb = FileManager.getInstance().getFile(filePathDb);

            if ((fileDb != null) && (fileDb.exists())) {
                JsonParser jsonParser = new JsonParser();

                // try-with-resources closes the reader. JSON syntax errors from the parser are
                // unchecked exceptions, so they are not caught here and propagate to the caller.
                try (FileReader reader = new FileReader(fileDb)) {
                    return SingletonGson.getInstance().fromJson(jsonParser.parse(reader), FileDb.class);
                } catch (IOException e) {e.printStackTrace();}
            }
        }

        return null;
    }
}
