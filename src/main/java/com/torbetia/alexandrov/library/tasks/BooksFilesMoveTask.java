package com.torbetia.alexandrov.library.tasks;

import android.os.AsyncTask;

import com.torbetia.alexandrov.library.manager.FileManager;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;

import java.io.FileNotFoundException;

/**
 * Moves the downloaded files of each book (and its formatted text, when there is one) between the
 * internal and the external private directory. The first file that fails ends the task with an
 * error. Listener calls come on the UI thread.
 */
public class BooksFilesMoveTask extends AsyncTask<BookInfoArray, Integer, String> {

    public interface IBooksFilesMoveListener {
        void onBooksFilesMoveBegin(boolean toExternal);
        void onBookFilesMoved(int completed, BookInfo book);
        void onBooksFilesMoveEnd(String error);
    }

    private boolean m_toExternal;
    private IBooksFilesMoveListener m_listener;
    private BookInfoArray m_bookInfos = null;

    public BooksFilesMoveTask(boolean toExternal, IBooksFilesMoveListener listener) {
        m_toExternal = toExternal;
        m_listener = listener;
    }

    @Override
    protected void onPreExecute() {
        m_listener.onBooksFilesMoveBegin(m_toExternal);
    }

    @Override
    protected String doInBackground(BookInfoArray... params) {
        m_bookInfos = params[0];
        FileManager fileManager = FileManager.getInstance();

        int completed = 0;
        for (BookInfo bookInfo : m_bookInfos) {
            // fileText and fileCover must be set, as for downloaded books. The formatted text is
            // the text name plus ".fmt", e.g. "42.text.fmt".
            for (String fileName : new String[] { bookInfo.fileText, bookInfo.fileCover, bookInfo.fileText + ".fmt" }) {
                // the formatted text is there only once the book was opened
                if (fileName.endsWith(".fmt") && !fileManager.getFile(fileName,
                        m_toExternal ? FileManager.Location.Internal : FileManager.Location.External).exists()) {
                    continue;
                }
                try {
                    if (!fileManager.movePrivateFile(fileName, m_toExternal)) {
                        // movePrivateFile returning false ends the task with this file's name as
                        // the error.
                        return fileName;
                    }
                } catch (FileNotFoundException e) {
                    // A missing text or cover ends the task with the exception message as the
                    // error.
                    return e.getMessage();
                }
            }
            // Reported only once all files of the book have moved. The count is 1-based.
            publishProgress(++completed);
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        int completed = values[0];
        m_listener.onBookFilesMoved(completed, m_bookInfos.get(completed - 1));
    }

    @Override
    protected void onPostExecute(String error) {
        m_listener.onBooksFilesMoveEnd(error);
    }
}
