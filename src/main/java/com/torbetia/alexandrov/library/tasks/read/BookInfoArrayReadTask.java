package com.torbetia.alexandrov.library.tasks.read;

import android.os.AsyncTask;

import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;

/**
 * Reads the stored books of one type in the background; the result comes on the UI thread.
 */
public class BookInfoArrayReadTask extends AsyncTask<Void, Void, BookInfoArray> {

    public interface IBookInfoArrayReadListener {
        void onBookInfoArrayRead(BookInfoArray bookInfos);
    }

    /**
     * Fixed at construction, so one task reads exactly one type.
     */
    private BookInfoDbHelper.BookInfoType m_type;
    private IBookInfoArrayReadListener m_listener;

    public BookInfoArrayReadTask(BookInfoDbHelper.BookInfoType type, IBookInfoArrayReadListener listener) {
        m_type = type;
        m_listener = listener;
    }

    @Override
    protected BookInfoArray doInBackground(Void... params) {
        return new BookInfoDbHelper().getAll(m_type);
    }

    @Override
    protected void onPostExecute(BookInfoArray bookInfos) {
        // The array from getAll is handed over as is, on the UI thread, with no null check.
        m_listener.onBookInfoArrayRead(bookInfos);
    }
}
