package com.torbetia.alexandrov.library.data;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.data.task.DbObjectArrayDownloadTask;
import com.torbetia.alexandrov.library.events.Event;
import com.torbetia.alexandrov.library.manager.NetworkManager;
import com.torbetia.alexandrov.library.model.data.AppInfo;

/**
 * Runs data tasks. The last engine created is the running one: startDataTask builds the task
 * with its createTask and hands the task's Event to the service when the task ends.
 */
public abstract class DataEngine {

    /**
     * The host of the engine; it delivers the events of ended tasks.
     */
    public interface IDataService {
        void onDataTaskEnd(Event event);
    }

    /**
     * Each constructor sets this, so an engine must exist before any task starts and the newest
     * one wins.
     */
    private static DataEngine m_instance;

    protected IDataService m_dataService;

    public DataEngine(IDataService dataService) {
        m_dataService = dataService;
        m_instance = this;
    }

    protected abstract boolean isDownloadFileDbAllowed();

    public abstract boolean isDownloadFirebaseDbAllowed(DbObjectArrayDownloadTask.ContentType contentType);

    protected abstract DataTask createTask(DataTaskData dataTaskData);

    /**
     * A task that needs the network is not run offline: it ends at once with Fail.
     */
    public static void startDataTask(DataTaskData dataTaskData) {
        DataTask task = m_instance.createTask(dataTaskData);
        // A null task is dropped: nothing runs and no event is sent.
        if (task == null) return;

        if (task.isNetworkRequired()
                && !NetworkManager.getInstance().isNetworkConnected(LibraryApplication.getInstance())) {
            dataTaskData.setTaskResult(DataTaskData.TaskResult.Fail);
            // The offline failure still goes through onDataTaskEnd, so listeners hear of it like
            // any ended task.
            m_instance.onDataTaskEnd(dataTaskData, task.createEvent());
        } else {
            task.execute();
        }
    }

    /**
     * Fresh app info brings the file database after it (when this engine reads from the file); the
     * file task is queued before the app info event goes out, so data tasks started on that event
     * run after it.
     */
    void onDataTaskEnd(DataTaskData dataTaskData, Event event) {
        if (dataTaskData.getTaskType() == DataTaskData.TaskType.DownloadAppInfo
                && dataTaskData.getTaskResult() == DataTaskData.TaskResult.Success
                && isDownloadFileDbAllowed()) {
            // When offline, this task fails at once, so its Fail event reaches the service before
            // the app info event.
            startDataTask(new DataTaskData(DataTaskData.TaskType.DownloadFileDb));
        }
        m_dataService.onDataTaskEnd(event);
    }

    public static boolean isBookInfosDownloadNecessary(boolean fanfics) {
        AppInfo appInfo = getAppInfo();
        // With no app info stored yet there is nothing to compare against, so nothing is
        // downloaded.
        if (appInfo == null) return false;
        if (fanfics) return isOlder("db_version_fanfics", appInfo.dbVersion.fanfics);
        return isOlder("db_version_books", appInfo.dbVersion.books);
    }

    public static boolean isApplicationsDownloadNecessary() {
        AppInfo appInfo = getAppInfo();
        return appInfo != null && isOlder("db_version_applications", appInfo.dbVersion.moreApps);
    }

    public static boolean isAdsDownloadNecessary() {
        AppInfo appInfo = getAppInfo();
        return appInfo != null && isOlder("db_version_ads", appInfo.dbVersion.moreApps);
    }

    private static AppInfo getAppInfo() {
        return LibraryApplication.getInstance().getSettingsManager().getObject("app_info", AppInfo.class);
    }

    // The loaded version stored under the key is older than the given one
    private static boolean isOlder(String key, int version) {
        LibrarySettingsManager settings = LibraryApplication.getInstance().getSettingsManager();
        // The stored value is unboxed as an int. Example: stored 3 and app info 4 give true; equal
        // versions give false.
        return (int) settings.get(key) < version;
    }
}
