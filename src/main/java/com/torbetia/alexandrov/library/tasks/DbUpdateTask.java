package com.torbetia.alexandrov.library.tasks;

import android.os.AsyncTask;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.db.DbHelper;

/**
 * Opens the app's database in the background, so a schema upgrade runs here. onDbUpdateBegin comes
 * only when an upgrade starts; onDbUpdateEnd always comes. Listener calls come on the UI thread.
 */
public class DbUpdateTask extends AsyncTask<Void, Void, Void> {

    public interface IDbUpdateListener {
        void onDbUpdateBegin();
        void onDbUpdateEnd();
    }

    private IDbUpdateListener m_listener;

    public DbUpdateTask(IDbUpdateListener listener) {
        m_listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        DbHelper dbHelper = LibraryApplication.getInstance().getDbHelper();
        // The listener is set only for this open, so an upgrade's onUpgradeStart becomes
        // onDbUpdateBegin on the UI thread through publishProgress.
        dbHelper.setDbHelperListener(new DbHelper.IDbHelperListener() {
            @Override
            public void onUpgradeStart(int oldVersion, int newVersion) {
                publishProgress();
            }

            @Override
            public void onUpgradeEnd() {
            }
        });
        // Opening the database for writing is what runs any pending upgrade, here on the
        // background thread.
        dbHelper.getWritableDatabase();
        // Cleared so later opens of the shared helper no longer call into this finished task.
        dbHelper.setDbHelperListener(null);
        return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        m_listener.onDbUpdateBegin();
    }

    @Override
    protected void onPostExecute(Void result) {
        m_listener.onDbUpdateEnd();
    }
}
