package com.torbetia.alexandrov.library.tasks.read;

import android.os.AsyncTask;

import com.torbetia.alexandrov.library.db.AdDbHelper;
import com.torbetia.alexandrov.library.model.data.Ad;

import java.util.ArrayList;

/**
 * Reads the stored offline ads in the background; the result comes on the UI thread.
 */
public class AdArrayReadTask extends AsyncTask<Void, Void, ArrayList<Ad>> {

    public interface IAdArrayReadListener {
        void onAdArrayRead(ArrayList<Ad> adArray);
    }

    private IAdArrayReadListener m_listener;

    public AdArrayReadTask(IAdArrayReadListener listener) {
        m_listener = listener;
    }

    @Override
    protected ArrayList<Ad> doInBackground(Void... params) {
        // A new helper for each read, and the query runs on the background thread.
        return new AdDbHelper().getAll();
    }

    @Override
    protected void onPostExecute(ArrayList<Ad> ads) {
        // The list is passed on as getAll returned it, with no null check.
        m_listener.onAdArrayRead(ads);
    }
}
