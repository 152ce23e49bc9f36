/*
 * Lists fanfics in two tabs, books and authors, on top of the library's tabbed book list. On
 * create it shows the book fragment and always starts a DownloadFanfics data task. The database
 * read runs at once when offline; otherwise it runs when that task's event arrives. When the
 * screen finishes it stores the current fanfics database version as shown, and fillViewFlags
 * compares books against that stored version to mark new ones.
 */
package com.torbetia.alexandrov.app.activities;

import android.os.Bundle;
import android.view.ViewGroup;

import com.torbetia.alexandrov.app.AppApplication;
import com.torbetia.alexandrov.app.content.SettingsManager;
import com.torbetia.alexandrov.app.data.AppDataEngine;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.activities.TabBooksListActivity;
import com.torbetia.alexandrov.library.adapters.holders.book.BookViewFlags;
import com.torbetia.alexandrov.library.data.DataTaskData;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.events.Event;
import com.torbetia.alexandrov.library.fragments.book.ListFragment;
import com.torbetia.alexandrov.library.manager.NetworkManager;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.utils.BookUtils;

public class FanficsActivity extends TabBooksListActivity {
    public FanficsActivity() {
        super(2, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tab order must match the fragment order in setFragmentTypes, Book then Author, so that
        // each title sits over the right list.
        addTab(getString(R.string.tab_books));
        addTab(getString(R.string.tab_authors));

        showListFragment(ListFragment.FragmentType.Book);

        // Offline, the download cannot deliver, so the cached list is read from the database right
        // away.
        if (!NetworkManager.getInstance().isNetworkConnected(this))
            startBookInfoArrayRead(BookInfoDbHelper.BookInfoType.Fanfics);

        AppDataEngine.startDataTask(new DataTaskData(DataTaskData.TaskType.DownloadFanfics));
    }

    @Override
    protected void setFragmentTypes() {
        m_pagerAdapter.setFragmentTypes(new ListFragment.FragmentType[] {
                ListFragment.FragmentType.Book, ListFragment.FragmentType.Author});
    }

    @Override
    public void openLastBook() {
        openLastReadBook();
    }

    @Override
    protected int getMenuId() {
        return R.id.di_fanfics;
    }

    @Override
    protected void onPause() {
        // This runs only when the screen is finishing, not on every pause. Sending the app to the
        // background therefore keeps the new markers and the new_fanfics flag.
        if (isFinishing()) {
            SettingsManager settingsManager = (SettingsManager) AppApplication.getInstance().getSettingsManager();
            int dbVersion = (int) settingsManager.get("db_version_fanfics");
            settingsManager.set("db_version_shown_fanfics", dbVersion);
            settingsManager.set("new_fanfics", false);
        }
        super.onPause();
    }

    @Override
    public void onEvent(Event event) {
        switch (event.getTaskType()) {
            // A finished fanfics download re-reads the list from the database. The event is then
            // still passed to the base class below.
            case DownloadFanfics: {
                startBookInfoArrayRead(BookInfoDbHelper.BookInfoType.Fanfics);
            }
            break;
        }
        super.onEvent(event);
    }

    @Override
    public BookViewFlags fillViewFlags(ListFragment listFragment, BookInfo bookInfo, BookViewFlags bookViewFlags) {
        bookViewFlags = super.fillViewFlags(listFragment, bookInfo, bookViewFlags);

        // A book is marked New when BookUtils finds it newer than the version last recorded as
        // shown. MarkRead and ShowMenu are set for every item, including a null one.
        if (bookInfo!= null && BookUtils.isBookNew(bookInfo, (Integer) AppApplication.getInstance().getSettingsManager().get("db_version_shown_fanfics")))
            bookViewFlags.set(BookViewFlags.F.New);
        bookViewFlags.set(BookViewFlags.F.MarkRead);
        bookViewFlags.set(BookViewFlags.F.ShowMenu);

        return bookViewFlags;
    }

    @Override
    protected int getTitleResId() {
        return R.string.title_fanfics;
    }

    @Override
    protected int getFragmentContainerResId() {
        return R.id.pager;
    }

    @Override
    protected ViewGroup inflatePopupMenu() {
        return  (ViewGroup) getLayoutInflater().inflate(R.layout.popup_menu_fanfics, null);
    }
}
