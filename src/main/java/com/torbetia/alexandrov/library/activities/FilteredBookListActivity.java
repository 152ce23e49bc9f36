/*
 * Lists the books that match a filter type and name passed as intent extras, using a single Book
 * list fragment in fl_fragment. onCreate reads the extras, places the fragment and starts an
 * asynchronous read of BookInfoType.Books. When onBookInfoArrayRead delivers the result,
 * setBookList copies it into m_bookInfos, hands that list to the fragment and hides the progress
 * overlay. The fragment asks this activity for the search type, search text, sort order and view
 * flags through IListFragmentActivity. Actions from a book's popup menu re-read that book from the
 * database and refresh its row.
 */
package com.torbetia.alexandrov.library.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.holders.book.BookViewFlags;
import com.torbetia.alexandrov.library.callback.LastOpenedBookCallback;
import com.torbetia.alexandrov.library.content.SortType;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.fragments.BaseFragment;
import com.torbetia.alexandrov.library.fragments.book.ListFragment;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;
import com.torbetia.alexandrov.library.tasks.BookInfoSearchTask;
import com.torbetia.alexandrov.library.tasks.read.BookInfoArrayReadTask;
import com.torbetia.alexandrov.library.utils.PopupMenuUtils;

/**
 * Build list of filtered (filter type and text) books.
 */
public class FilteredBookListActivity extends TitlebarWallpaperActivity implements ListFragment.IListFragmentActivity, BookInfoArrayReadTask.IBookInfoArrayReadListener, LastOpenedBookCallback {
    public static final String INTENT_EXTRA_FILTER_TYPE = "filter_type";
    public static final String INTENT_EXTRA_NAME = "name";

    /**
     * One list object is cleared and refilled in place, so the same instance is handed to the
     * fragment on creation and after every read.
     */
    protected BookInfoArray m_bookInfos = new BookInfoArray();
    protected BookInfoSearchTask.SearchType m_filterType;
    protected String m_filterName;

    private BookInfoArrayReadTask m_bookInfoArrayReadTask = null;
    private RelativeLayout rlProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Both extras come from getStartIntent; if either is absent the field is null.
        m_filterType = (BookInfoSearchTask.SearchType) intent.getSerializableExtra(INTENT_EXTRA_FILTER_TYPE);
        m_filterName = intent.getStringExtra(INTENT_EXTRA_NAME);

        setContentView(R.layout.content_filtered_book_list);
        setTitlebarTitle(m_filterName);

        rlProgress = (RelativeLayout) findViewById(R.id.rl_progress);
        ProgressBar pb_progress = (ProgressBar) rlProgress.findViewById(R.id.pb_progress);
        // Tints the spinner of the progress overlay, which stays visible until the first
        // setBookList call.
        pb_progress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.overlay_progress), PorterDuff.Mode.SRC_IN);

        showListFragment(ListFragment.FragmentType.Book);

        startBookInfoArrayRead(BookInfoDbHelper.BookInfoType.Books);
    }

    @Override
    protected void onPause() {
        // The read is cancelled only when the activity is finishing; a pause that does not end the
        // activity leaves it running.
        if (isFinishing() && (m_bookInfoArrayReadTask != null)) {
            m_bookInfoArrayReadTask.cancel(true);
        }
        super.onPause();
    }

    @Override
    public void onFragmentCreated(BaseFragment fragment) {
        ((ListFragment) fragment).setBookList(m_bookInfos);
    }

    @Override
    protected int getTitleBarResId() {
        return R.layout.titlebar;
    }

    @Override
    public BookViewFlags fillViewFlags(ListFragment fragment, BookInfo bookInfo, BookViewFlags viewFlags) {
        // The flags are reset first, so the fragment alone decides what is shown. With no fragment
        // found, the cleared flags are returned.
        viewFlags.clear();
        if (fragment == null) {
            fragment = getListFragment();
        }
        if (fragment != null) {
            viewFlags = fragment.fillViewFlags(bookInfo, viewFlags);
        }
        return viewFlags;
    }

    @Override
    public boolean isSortAsc(ListFragment.FragmentType fragmentType) {
        // This screen has a fixed order: ascending by date, whatever the fragment type.
        return true;
    }

    @Override
    public SortType getSortType() {
        return SortType.Date;
    }

    @Override
    public BookInfoSearchTask.SearchType getSearchType() {
        return m_filterType;
    }

    @Override
    public String getSearchText() {
        return m_filterName;
    }

    @Override
    public void onBookSelected(BookInfo bookInfo) {
        // The preview receives the list size. CLEAR_TOP with SINGLE_TOP reuses an existing preview
        // instance in the task instead of stacking a new one.
        Intent intent = LibraryApplication.getInstance().getBookPreviewActivityStartIntent(bookInfo, m_bookInfos.size());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    public void onBookMenuOpen(View view, final BookInfo bookInfo) {
        PopupMenuUtils.showMenuBook(this, view, bookInfo, new PopupMenuUtils.IPopupMenuListener() {
            @Override
            public void onMenuItemSelected(int itemId) {
                // Whatever item was chosen, the book is re-read from the database so its row shows
                // the updated state.
                BookInfoDbHelper dbHelper = new BookInfoDbHelper();
                BookInfo updatedBookInfo = dbHelper.get(bookInfo);
                refreshBook(updatedBookInfo);
            }
        });
    }

    @Override
    public void onBookInfoArrayRead(BookInfoArray bookInfoArray) {
        // Clearing the reference means onPause no longer tries to cancel a task that has already
        // finished.
        m_bookInfoArrayReadTask = null;
        setBookList(bookInfoArray);
    }

    @Override
    public void openLastBook() {
        openLastReadBook();
    }

    protected void startBookInfoArrayRead(BookInfoDbHelper.BookInfoType bookListType) {
        // The task is kept in a field so onPause can cancel it when the activity finishes.
        m_bookInfoArrayReadTask = new BookInfoArrayReadTask(bookListType, this);
        m_bookInfoArrayReadTask.execute();
    }

    protected void setBookList(BookInfoArray bookInfoArray) {
        m_bookInfos.clear();
        // A null result leaves the list empty, but the fragment is still updated and the overlay
        // is still hidden.
        if (bookInfoArray != null) {
            m_bookInfos.addAll(bookInfoArray);
        }
        getListFragment().setBookList(m_bookInfos);
        rlProgress.setVisibility(View.GONE);
    }

    protected void refreshBook(BookInfo bookInfo) {
        // The lookup uses indexOf, so it relies on BookInfo equality. A book not in the list is
        // not added, but the fragment is still asked to refresh it.
        int pos = m_bookInfos.indexOf(bookInfo);
        if (pos >= 0) {
            m_bookInfos.set(pos, bookInfo);
        }
        getListFragment().refreshBook(bookInfo);
    }

    protected void showListFragment(ListFragment.FragmentType fragmentType) {
        ListFragment fragment = ListFragment.createFragment(fragmentType, 0, this);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // replace leaves only this fragment in the container. commit schedules the change, so
        // getListFragment finds the fragment only once the transaction has run.
        fragmentTransaction.replace(R.id.fl_fragment, fragment);
        fragmentTransaction.commit();
    }

    protected ListFragment getListFragment() {
        return (ListFragment) getSupportFragmentManager().findFragmentById(R.id.fl_fragment);
    }

    public static Intent getStartIntent(Context context, BookInfoSearchTask.SearchType filterType, String name) {
        // The extra keys match those read in onCreate.
        Intent intent = new Intent(context, FilteredBookListActivity.class);
        intent.putExtra(FilteredBookListActivity.INTENT_EXTRA_FILTER_TYPE, filterType);
        intent.putExtra(FilteredBookListActivity.INTENT_EXTRA_NAME, name);
        return intent;
    }
}
