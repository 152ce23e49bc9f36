/*
 * Downloads the file database over HTTP when it is needed, records the file's name in settings,
 * then loads it through the engine. The first time a load succeeds, it seeds app_info with the
 * file's books and fanfics versions. The outcome is set on the shared task data as Success, Fail
 * or Unnecessary and returned inside an Event. isDownloadNecessary bases its answer on the stored
 * file name, app_info and the engine's freshness checks for each data set.
 */
package com.torbetia.alexandrov.app.data.task;

import com.torbetia.alexandrov.app.AppApplication;
import com.torbetia.alexandrov.app.content.SettingsManager;
import com.torbetia.alexandrov.app.data.AppDataEngine;
import com.torbetia.alexandrov.app.model.data.FileDb;
import com.torbetia.alexandrov.library.data.DataTaskData;
import com.torbetia.alexandrov.library.data.task.FileDbDownloadTask;
import com.torbetia.alexandrov.library.events.Event;
import com.torbetia.alexandrov.library.model.data.AppInfo;

import java.io.File;

public class AppFileDbDownloadTask extends FileDbDownloadTask
{

    public AppFileDbDownloadTask(AppDataEngine engine, DataTaskData data)
    {
        super(engine, data);
    }

    @Override
    protected Event doInBackground(Void... params)
    {
        if (isDownloadNecessary())
        {
            SettingsManager settings = (SettingsManager) AppApplication.getInstance().getSettingsManager();

            File file = downloadFileFromHttp();

            if (file != null)
            {
                // The name is recorded only when a file was produced; a failed download keeps any
                // earlier name, and loading is still attempted afterwards.
                settings.set("file_db", file.getName());
            }

            // A cancelled task skips loading and so reports Fail.
            FileDb fileDb = !isCancelled() ? AppDataEngine.getFileDb() : null;
            if (fileDb != null)
            {
                AppInfo appInfo = settings.getObject("app_info", AppInfo.class);
                // app_info is only created when none exists, so later downloads never overwrite
                // the stored versions that the book download task reads.
                if (appInfo == null)
                {
                    appInfo = new AppInfo();
                    appInfo.dbVersion.books = fileDb.booksVersion;
                    appInfo.dbVersion.fanfics = fileDb.fanficsVersion;

                    settings.setObject("app_info", appInfo);
                }

                m_data.setTaskResult(DataTaskData.TaskResult.Success);
            }
            else
            {
                m_data.setTaskResult(DataTaskData.TaskResult.Fail);
            }
        }
        else
        {
            m_data.setTaskResult(DataTaskData.TaskResult.Unnecessary);
        }

        return new Event(m_data);
    }

    @Override
    protected boolean isDownloadNecessary()
    {
        SettingsManager settings = (SettingsManager) AppApplication.getInstance().getSettingsManager();

        String fileDbName = settings.get("file_db");
        // With no file name recorded, a download is always needed.
        if (fileDbName == null) return true;

        AppInfo appInfo = settings.getObject("app_info", AppInfo.class);
        // Once a file exists, it is refetched when no app_info was seeded from it (the run that
        // recorded it failed) or some data set is out of date.
        return (appInfo == null
                || (AppDataEngine.isApplicationsDownloadNecessary()
                    || AppDataEngine.isAdsDownloadNecessary()
                    || AppDataEngine.isBookInfosDownloadNecessary(false)
                    || AppDataEngine.isBookInfosDownloadNecessary(true)));
    }

}
