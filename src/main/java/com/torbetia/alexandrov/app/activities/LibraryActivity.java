/*
 * Library list in three tabs (books, cycles, authors) that also offers a bulk download of listed
 * books not yet on the device. On create it starts a DownloadBooks data task and reads the
 * database at once when offline, or else on that task's event. Every updateBookList recounts
 * undownloaded books to show or hide the download button. A click on that button either asks for
 * confirmation and runs a BooksDownloadTask, whose listener callbacks drive a progress dialog and
 * refresh the list, or opens the promotion screen.
 */
package com.torbetia.alexandrov.app.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.torbetia.alexandrov.app.AppApplication;
import com.torbetia.alexandrov.app.content.SettingsManager;
import com.torbetia.alexandrov.app.data.AppDataEngine;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.activities.BookReadActivity;
import com.torbetia.alexandrov.library.activities.PromotionActivity;
import com.torbetia.alexandrov.library.activities.TabBooksListActivity;
import com.torbetia.alexandrov.library.adapters.holders.book.BookViewFlags;
import com.torbetia.alexandrov.library.data.DataTaskData;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.events.Event;
import com.torbetia.alexandrov.library.fragments.book.ListFragment;
import com.torbetia.alexandrov.library.manager.NetworkManager;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;
import com.torbetia.alexandrov.library.tasks.BooksDownloadTask;
import com.torbetia.alexandrov.library.utils.BookUtils;
import com.torbetia.alexandrov.library.utils.Utils;

public class LibraryActivity extends TabBooksListActivity implements BooksDownloadTask.IBooksDownloadListener {
    private ImageView ivDownload;
    /**
     * The running bulk download, or null when none is running. It is set in the confirm handler
     * and cleared in the end and cancel callbacks, and it lets finishing and progress cancel stop
     * the download.
     */
    private BooksDownloadTask m_booksDownloadTask = null;
    /**
     * Number of listed books not yet downloaded. updateDownloadButton recomputes it, and it serves
     * as the progress maximum and the count shown in the confirm message.
     */
    private int m_notDownloadedBooksCount = 0;

    public LibraryActivity() {
        super(3, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tab order must match setFragmentTypes: Book, Cycle, Author.
        addTab(getString(R.string.tab_books));
        addTab(getString(R.string.tab_cycles));
        addTab(getString(R.string.tab_authors));

        ivDownload = findViewById(R.id.iv_download);
        ivDownload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onDownloadClick(v);
            }
        });

        showListFragment(ListFragment.FragmentType.Book);

        // Offline, the cached book list is read at once, because no DownloadBooks event would
        // refresh it.
        if (!NetworkManager.getInstance().isNetworkConnected(this))
            startBookInfoArrayRead(BookInfoDbHelper.BookInfoType.Books);

        AppDataEngine.startDataTask(new DataTaskData(DataTaskData.TaskType.DownloadBooks));
    }

    @Override
    protected void setFragmentTypes() {
        m_pagerAdapter.setFragmentTypes(new ListFragment.FragmentType[] {
            ListFragment.FragmentType.Book, ListFragment.FragmentType.Cycle, ListFragment.FragmentType.Author});
    }

    @Override
    public void openLastBook() {
        BookInfo lastBook = Utils.getLastReadBook();
        // Only a last-read book that is already downloaded is opened, and its open is reported
        // before the reader starts. Otherwise only a debug line is logged.
        if (lastBook != null && BookUtils.isBookDownloaded(lastBook)) {
            Intent intent = BookReadActivity.getStartIntent(this, lastBook, true);
            getFirebaseEventSender().sendEventBookOpen(lastBook);
            startActivity(intent);
        }
        else
            Log.d(getClass().getName(), "Book Not found");
    }

    @Override
    protected int getMenuId() {
        return R.id.di_library;
    }

    @Override
    protected void onPause() {
        // When finishing, a running bulk download is cancelled. The books version is also recorded
        // as shown and the new_books flag is cleared, so the New markers reset on the next visit.
        if (isFinishing()) {
            if (m_booksDownloadTask != null)
                m_booksDownloadTask.cancel(false);

            SettingsManager settingsManager = (SettingsManager) AppApplication.getInstance().getSettingsManager();
            int dbVersion = (int) settingsManager.get("db_version_books");
            settingsManager.set("db_version_shown_books", dbVersion);

            settingsManager.set("new_books", false);
        }
        super.onPause();
    }

    /**
     * Cancelling the progress dialog also stops the bulk download, if one is running.
     */
    @Override
    protected void onProgressCancelled() {
        super.onProgressCancelled();
        if (m_booksDownloadTask != null)
            m_booksDownloadTask.cancel(false);
    }

    @Override
    protected void updateBookList(BookInfoArray bookInfos) {
        super.updateBookList(bookInfos);
        updateDownloadButton();
    }

    @Override
    public void onEvent(Event event) {
        switch (event.getTaskType()) {
            case DownloadBooks: {
                startBookInfoArrayRead(BookInfoDbHelper.BookInfoType.Books);
            }
            break;
        }
        super.onEvent(event);
    }

    @Override
    public void onBooksDownloadBegin() {
        ProgressDialog progress = createProgress(getString(R.string.download_books_title), true, false);
        progress.setMax(m_notDownloadedBooksCount);
        progress.setProgress(0);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.show();
    }

    @Override
    public void onBookDownloaded(int progressValue, BookInfo bookInfo) {
        progress(progressValue);
    }

    @Override
    public void onBooksDownloadEnd(String message) {
        // The books are taken from the task before the field is cleared, since the field is null
        // afterwards.
        BookInfoArray bookInfos = m_booksDownloadTask.getBookInfos();

        destroyProgress();
        m_booksDownloadTask = null;

        updateBookList(bookInfos);

        if (message != null)
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBooksDownloadCancel(int downloadedCount, String cancelMessage) {
        // As with a normal end, the task's books are read before the field is cleared. When the
        // task gives no message, a default one reports downloadedCount, for example 3 books.
        BookInfoArray bookInfos = m_booksDownloadTask.getBookInfos();

        destroyProgress();
        m_booksDownloadTask = null;

        updateBookList(bookInfos);

        String message = cancelMessage;
        if (message == null)
            message = getString(R.string.download_books_progress, downloadedCount);

        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public BookViewFlags fillViewFlags(ListFragment listFragment, BookInfo bookInfo, BookViewFlags bookViewFlags) {

        bookViewFlags = super.fillViewFlags(listFragment, bookInfo, bookViewFlags);

        // Books newer than the last recorded db_version_shown_books are flagged New, and MarkRead
        // and ShowMenu are always set.
        if (bookInfo!= null && BookUtils.isBookNew(bookInfo, (Integer) AppApplication.getInstance().getSettingsManager().get("db_version_shown_books")))
            bookViewFlags.set(BookViewFlags.F.New);
        bookViewFlags.set(BookViewFlags.F.MarkRead);
        bookViewFlags.set(BookViewFlags.F.ShowMenu);

        return bookViewFlags;
    }

    @Override
    protected int getTitleResId() {
        return R.string.title_library;
    }

    @Override
    protected int getFragmentContainerResId() {
        return R.id.pager;
    }

    @Override
    protected ViewGroup inflatePopupMenu() {
        return  (ViewGroup) getLayoutInflater().inflate(R.layout.popup_menu_library, null);
    }

    @Override
    protected boolean isNativeAdAllowed() {
        return true;
    }

    /**
     * Counts the current list, for example 10 books with 7 downloaded gives 3. That count decides
     * the button's visibility below.
     */
    private void updateDownloadButton() {
        m_notDownloadedBooksCount = 0;
        for (BookInfo bookInfo : m_bookInfos)
            if (!BookUtils.isBookDownloaded(bookInfo))
                m_notDownloadedBooksCount++;

        // The download button is shown while some listed book is not downloaded yet.
        ivDownload.setVisibility(m_notDownloadedBooksCount > 0 ? View.VISIBLE : View.GONE);
    }

    private void onDownloadClick(View v) {
        SettingsManager settingsManager = (SettingsManager) AppApplication.getInstance().getSettingsManager();
        // Bulk download is offered only when the promoted setting is true, and it defaults to
        // false when unset. Otherwise the promotion screen opens with request code 1.
        if ((boolean) settingsManager.get("promoted", false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.message_download_all, m_notDownloadedBooksCount));
            builder.setPositiveButton(R.string.button_download, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The undownloaded books are collected again at confirmation time, so the task
                    // gets the list as it is now.
                    BookInfoArray bookInfos = new BookInfoArray();
                    for (BookInfo bookInfo : m_bookInfos)
                        if (!BookUtils.isBookDownloaded(bookInfo))
                            bookInfos.add(bookInfo);

                    // The activity is passed in as the listener that receives the begin, progress,
                    // end and cancel callbacks.
                    m_booksDownloadTask = new BooksDownloadTask(LibraryActivity.this);
                    m_booksDownloadTask.execute(bookInfos);
                }
            });
            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                }
            });
            // With the dialog cancelable, back or an outside tap dismisses it through the cancel
            // listener, and nothing is downloaded.
            builder.setCancelable(true);
            builder.show();
        }
        else
            startActivityForResult(new Intent(this, PromotionActivity.class), 1);
    }
}
