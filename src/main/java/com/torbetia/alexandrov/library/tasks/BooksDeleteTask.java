package com.torbetia.alexandrov.library.tasks;

import android.os.AsyncTask;

import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.manager.FileManager;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;
import com.torbetia.alexandrov.library.utils.BookUtils;

/**
 * Deletes the downloaded files of each book (and its formatted text) and resets its local state
 * (BookInfo.reset) in the DB. A file that cannot be deleted ends the task with its name as the
 * error. Listener calls come on the UI thread.
 */
public class BooksDeleteTask extends AsyncTask<BookInfoArray, Integer, String> {

    public interface IBooksDeleteListener {
        void onBooksDeleteBegin();
        void onBookDeleted(int completed, BookInfo book);
        void onBooksDeleteEnd(String error);
        void onBooksDeleteCancel(int completed, String error);
    }

    private IBooksDeleteListener m_listener;
    private BookInfoArray m_bookInfos = null;
    private int m_completed = 0;

    public BooksDeleteTask(IBooksDeleteListener listener) {
        m_listener = listener;
    }

    @Override
    protected void onPreExecute() {
        m_listener.onBooksDeleteBegin();
    }

    @Override
    protected String doInBackground(BookInfoArray... params) {
        // Only the first array is used.
        m_bookInfos = params[0];
        FileManager fileManager = FileManager.getInstance();
        BookInfoDbHelper dbHelper = new BookInfoDbHelper();

        for (BookInfo bookInfo : m_bookInfos) {
            // Cancel is checked only between books, so the book in hand is finished first.
            if (isCancelled()) break;

            // A null name means the book has no such file, and it is skipped.
            for (String fileName : new String[] { bookInfo.fileText, bookInfo.fileCover }) {
                if (fileName != null && !fileManager.deleteFile(fileName)) {
                    // This ends the whole task. Earlier books stay deleted and reset, and this
                    // book keeps its DB row as it was.
                    return fileName;
                }
            }
            // and the formatted text kept beside them
            BookUtils.deleteBookFiles(bookInfo);

            // The book is reset and written only after all its files are gone.
            bookInfo.reset();
            dbHelper.set(bookInfo);
            m_completed++;
            // The count is 1-based. onProgressUpdate turns it back into an index with completed -
            // 1.
            publishProgress(m_completed);
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        int completed = values[0];
        m_listener.onBookDeleted(completed, m_bookInfos.get(completed - 1));
    }

    @Override
    protected void onPostExecute(String error) {
        m_listener.onBooksDeleteEnd(error);
    }

    @Override
    protected void onCancelled(String error) {
        m_listener.onBooksDeleteCancel(m_completed, error);
    }
}
