/*
 * Exports the app's settings, database and downloaded book files into a shared directory, or
 * imports them back from it, on a background thread while reporting progress to a listener.
 * onPreExecute acquires a partial wake lock, collects the files to export (the cover and text of
 * each downloaded book plus the file named by the wallpaper setting) and reports the expected
 * number of steps. doInBackground then runs saveData or loadData according to the share flag. Both
 * return an error string that is empty or null on success; saveData removes the directory on
 * failure, while loadData removes it on success. The collected file list and the FileManager are
 * set in onPreExecute and read by the background methods, so the task must pass through
 * onPreExecute first, as execute does.
 */
package com.torbetia.alexandrov.library.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.text.TextUtils;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.db.DbHelper;
import com.torbetia.alexandrov.library.manager.FileManager;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;
import com.torbetia.alexandrov.library.utils.AppDataUtils;
import com.torbetia.alexandrov.library.utils.BookUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class AppDataCopyTask extends AsyncTask<Void, Integer, String>
{

    //region interface
    public interface IAppDataCopyListener extends AppDataUtils.ISharedPreferencesLoadListener
    {
        /**
         * Called on the UI thread with the number of progress steps expected; onAppDataCopied then
         * receives the running count and onAppDataCopyEnd the error text, which is empty or null
         * on success.
         */
        void onAppDataCopyBegin(int a_num);
        void onAppDataCopied(int a_num);
        void onAppDataCopyEnd(String a_error);
    }
    //endregion

    //region members
    private IAppDataCopyListener m_listener;

    private PowerManager.WakeLock m_wakeLock;

    private FileManager m_fileManager;

    /**
     * True to export into the share directory, false to import from it; it is also passed on to
     * every copyShareFile call.
     */
    private boolean m_share;
    private String m_shareDir;
    /**
     * Filled only in onPreExecute and only for an export; saveData copies the entries in this
     * order.
     */
    private List<String> m_files = new ArrayList<>();


    /**
     * Fixed names that loadData recognizes; every other entry in the directory is handed to
     * copyShareFile.
     */
    private static final String SAVE_FILE_NAME_SETTINGS = "settings.sav";
    private static final String SAVE_FILE_NAME_DB = "db.sav";
    //endregion

    //region methods
    //region initialization
    public AppDataCopyTask(String a_shareDir, boolean a_share, IAppDataCopyListener a_listener)
    {
        m_shareDir = a_shareDir;
        m_share = a_share;
        m_listener = a_listener;
    }
    //endregion

    //region core

    //region async task
    //region UI
    @Override
    public void onPreExecute()
    {
        super.onPreExecute();

        final LibraryApplication app = LibraryApplication.getInstance();

        m_fileManager = FileManager.getInstance();

        final PowerManager pm = (PowerManager)(app.getSystemService(Context.POWER_SERVICE));
        // A partial wake lock keeps the CPU running while files are copied; it is released in
        // onPostExecute, or in onCancelled, so the task must reach one of them to let the lock go.
        m_wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        m_wakeLock.acquire();

        int totalSize = 0;
        if (m_share)
        {
            final BookInfoArray books = (new BookInfoDbHelper()).getAll();
            for (final BookInfo book : books)
            {
                // Only books whose files are present contribute, two entries each: cover and text.
                if (BookUtils.isBookDownloaded(book))
                {
                    m_files.add(book.fileCover);
                    m_files.add(book.fileText);
                }
            }

            final String wallpaper = app.getSettingsManager().get("wallpaper_file");
            if (wallpaper != null)
            {
                m_files.add(wallpaper);
            }

            // Two extra steps for the settings and database files match the counts saveData
            // publishes; three downloaded books and a wallpaper give 7 files and a total of 9.
            totalSize = m_files.size() + 2;
        }
        else
        {
            // On import the total is the number of directory entries, since loadData publishes one
            // step per entry; it stays 0 if the directory is absent.
            final File shareDir = m_fileManager.getSharedFile(m_shareDir);
            if (shareDir.exists() && shareDir.isDirectory())
            {
                totalSize = shareDir.listFiles().length;
            }
        }

        m_listener.onAppDataCopyBegin(totalSize);
    }

    @Override
    protected String doInBackground(Void... params)
    {
        final File shareDir = m_fileManager.getSharedFile(m_shareDir);

        if (m_share)
        {
            return saveData(shareDir);
        }

        return loadData(shareDir);
    }

    @Override
    protected void onProgressUpdate(Integer... progress)
    {
        // A cancelled task's listener is gone
        if (!isCancelled())
        {
            m_listener.onAppDataCopied(progress[0]);
        }
    }

    @Override
    protected void onCancelled(String error)
    {
        // After a cancel, onCancelled runs instead of onPostExecute, so the lock is released here
        // and the listener gets no end call.
        m_wakeLock.release();
    }

    @Override
    protected void onPostExecute(String error)
    {
        super.onPostExecute(error);

        m_wakeLock.release();

        m_listener.onAppDataCopyEnd(error);
    }
    //endregion

    //region data transfer
    protected String saveData(File a_dir)
    {
        String error = "";
        if (a_dir.exists())
        {
            // Clearing first keeps files from an earlier export out of the new set.
            m_fileManager.cleanDirectory(a_dir);
        }
        else
        {
            a_dir.mkdir();
        }

        final LibraryApplication app = LibraryApplication.getInstance();
        // Checked again because mkdir may have failed; in that case the method returns at once
        // without deleting anything.
        if (a_dir.exists())
        {
            final File settingsFile = new File(a_dir.getPath(), SAVE_FILE_NAME_SETTINGS);
            final SharedPreferences settings = app.getSettingsManager().getSharedPreferences();
            error = AppDataUtils.saveSharedPreferencesToFile(settingsFile, settings);
            if (error == null || error.isEmpty())
            {
                // Progress 1 is the settings file and 2 the database, then one step per copied
                // file, so a full run ends at the total reported in onPreExecute.
                int progressCount = 1;
                publishProgress(progressCount);

                final File dbFile = new File(a_dir.getPath(), SAVE_FILE_NAME_DB);
                final DbHelper dbHelper = app.getDbHelper();
                error = AppDataUtils.saveDatabaseToFile(dbFile, app, dbHelper.getDbFileName());
                if (error == null || error.isEmpty())
                {
                    // The database helper is closed after the copy on both the success and the
                    // failure path.
                    dbHelper.close();

                    publishProgress(++progressCount);

                    for (final String fileName : m_files)
                    {
                        try
                        {
                            // The first failing file stops the loop; its path and the FileManager
                            // message go into the localized error.
                            error = m_fileManager.copyShareFile(a_dir, fileName, m_share);
                            if (error != null && !error.isEmpty())
                            {
                                error = app.getString(R.string.error_save_share_book_file, a_dir.getAbsolutePath() + File.separator + fileName, error);
                                break;
                            }
                        }
                        catch (FileNotFoundException e)
                        {
                            error = app.getString(R.string.error_save_share_book_file, a_dir.getAbsolutePath() + File.separator + fileName, e.getMessage());
                            break;
                        }

                        publishProgress(++progressCount);
                    }
                }
                else
                {
                    error = app.getString(R.string.error_save_share_db, dbFile.getAbsolutePath(), error);
                    dbHelper.close();
                }
            }
            else
            {
                error = app.getString(R.string.error_save_share_settings, settingsFile.getAbsolutePath(), error);
            }
        }
        else
        {
            return app.getString(R.string.error_create_directory, a_dir.getAbsolutePath());
        }

        // Any failure removes the half-written directory, so no partial export is left behind.
        if (error != null && !error.isEmpty())
        {
            m_fileManager.deleteDirectory(a_dir);
        }

        return error;
    }

    protected String loadData(File a_dir)
    {
        String error = "";

        final LibraryApplication app = LibraryApplication.getInstance();
        if (a_dir.exists())
        {
            // Entries are handled in the order listFiles returns them; the settings and database
            // files are recognized by name wherever they appear in that order.
            final File[] files = a_dir.listFiles();

            int progressCount = 0;
            for (final File file : files)
            {
                if (file.getName().equals(SAVE_FILE_NAME_SETTINGS))
                {
                    final LibrarySettingsManager settingsManager = app.getSettingsManager();
                    // The listener is passed along as the preferences load listener that its
                    // interface extends.
                    error = AppDataUtils.loadSharedPreferencesFromFile(settingsManager.getSharedPreferences(), file, m_listener);
                    // Only a successful load refreshes the settings manager; a failure stops the
                    // whole import.
                    if (TextUtils.isEmpty(error))
                    {
                        settingsManager.refresh(app);
                    }
                    else
                    {
                        error = app.getString(R.string.error_load_share_settings, file.getAbsolutePath(), error);
                        break;
                    }
                }
                else if (file.getName().equals(SAVE_FILE_NAME_DB))
                {
                    // The helper is closed after restoring, whether restoring succeeded or not.
                    final DbHelper dbHelper = app.getDbHelper();
                    error = AppDataUtils.loadDatabaseFromFile(file, app, dbHelper.getDbFileName());
                    if (error == null || error.isEmpty())
                    {
                        dbHelper.close();
                    }
                    else
                    {
                        error = app.getString(R.string.error_load_share_db, file.getAbsolutePath(), error);
                        dbHelper.close();
                        break;
                    }
                }
                else
                {
                    try
                    {
                        error = m_fileManager.copyShareFile(a_dir, file.getName(), m_share);
                        if (error != null && !error.isEmpty())
                        {
                            error = app.getString(R.string.error_load_share_book_file, a_dir.getAbsolutePath() + File.separator + file.getName(), error);
                            break;
                        }
                    }
                    catch (FileNotFoundException e)
                    {
                        error = app.getString(R.string.error_load_share_book_file, a_dir.getAbsolutePath() + File.separator + file.getName(), e.getMessage());
                        break;
                    }
                }

                // Reached only for an entry processed without error, so the count stops before the
                // failing entry.
                publishProgress(++progressCount);
            }

            // the share directory is removed once all of its data was loaded
            if (error == null || error.isEmpty())
            {
                m_fileManager.deleteDirectory(a_dir);
            }
        }

        // If the directory does not exist, the initial empty string comes back, with nothing
        // loaded.
        return error;
    }
    //endregion

    //endregion
    //endregion
    //endregion
}
