package com.torbetia.alexandrov.library.tasks;

import android.os.AsyncTask;

import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.manager.FileManager;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;

import java.io.File;

/**
 * Downloads the text and the cover of each book into the app's storage (internal or external, as
 * FileManager chooses), then stores the file names and the download time on the BookInfo and in
 * the DB. The first failure ends the task with its message; that book stays not downloaded.
 * Listener calls come on the UI thread.
 */
public class BooksDownloadTask extends AsyncTask<BookInfoArray, Integer, String> {

    public interface IBooksDownloadListener {
        void onBooksDownloadBegin();
        void onBookDownloaded(int bookNum, BookInfo bookInfo);
        void onBooksDownloadEnd(String error);
        void onBooksDownloadCancel(int downloaded, String error);
    }

    private IBooksDownloadListener m_listener;
    private BookInfoArray m_bookInfos = null;
    private int m_downloaded = 0;

    public BooksDownloadTask(IBooksDownloadListener listener) {
        m_listener = listener;
    }

    /**
     * The refreshed list: every stored book of the kind handed to the task (fanfics when the first
     * one is a fanfic, else books), as the DB holds it now, downloaded ones included.
     */
    public BookInfoArray getBookInfos() {
        // An empty list, or one read before doInBackground ran, gives books.
        boolean fanfics = m_bookInfos != null && !m_bookInfos.isEmpty() && m_bookInfos.get(0).isFanfic();
        return new BookInfoDbHelper().getAll(fanfics ? BookInfoDbHelper.BookInfoType.Fanfics : BookInfoDbHelper.BookInfoType.Books);
    }

    @Override
    protected void onPreExecute() {
        m_listener.onBooksDownloadBegin();
    }

    @Override
    protected String doInBackground(BookInfoArray... params) {
        m_bookInfos = params[0];
        BookInfoDbHelper dbHelper = new BookInfoDbHelper();

        for (BookInfo bookInfo : m_bookInfos) {
            // Checked twice. After download() the task breaks before the DB write, so a book cut
            // short is never stored. download() has already removed its files.
            if (isCancelled()) break;

            String error = download(bookInfo);
            // The first error ends the task, and books already done stay stored.
            if (error != null) return error;
            if (isCancelled()) break;

            dbHelper.set(bookInfo);
            m_downloaded++;
            // The count is 1-based. onProgressUpdate maps it back with bookNum - 1.
            publishProgress(m_downloaded);
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        int bookNum = values[0];
        m_listener.onBookDownloaded(bookNum, m_bookInfos.get(bookNum - 1));
    }

    @Override
    protected void onPostExecute(String error) {
        m_listener.onBooksDownloadEnd(error);
    }

    @Override
    protected void onCancelled(String error) {
        m_listener.onBooksDownloadCancel(m_downloaded, error);
    }

    // Returns null on success (or on cancel, when the book is left as it was), else the error
    private String download(BookInfo bookInfo) {
        FileManager fileManager = FileManager.getInstance();
        // The names come from the book id: id "42" gives "42.text" and "42.cover".
        File fileText = fileManager.getFile(bookInfo.id + ".text");
        File fileCover = fileManager.getFile(bookInfo.id + ".cover");

        String error = downloadFile(bookInfo.urlText, fileText);
        // The cover is fetched only after a complete text.
        if (error == null && !isCancelled()) {
            error = downloadFile(bookInfo.urlCover, fileCover);
        }
        // Both files are removed, even a fully downloaded text, so a book is never left with just
        // one of its files.
        if (error != null || isCancelled()) {
            fileText.delete();
            fileCover.delete();
            return error;
        }

        // Only the names are stored; FileManager resolves where they live.
        bookInfo.fileText = fileText.getName();
        bookInfo.fileCover = fileCover.getName();
        // Milliseconds since the epoch.
        bookInfo.downloaded = System.currentTimeMillis();
        return null;
    }

    private String downloadFile(String url, File file) {
        return FileManager.getInstance().downloadFile(url, file, new FileManager.IFileDownloadListener() {
            @Override
            public boolean isFileDownloadCancelled() {
                return isCancelled();
            }
        });
    }
}
