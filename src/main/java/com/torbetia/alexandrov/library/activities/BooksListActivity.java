/*
 * Base screen that shows a book collection in list fragments, with a title bar that swaps to a
 * search bar, a sort popup and a button that reopens the last read book. Loading starts in
 * startBookInfoArrayRead, whose task reports to onBookInfoArrayRead; setBookList copies the result
 * into m_bookInfos and hands it to every attached ListFragment. Search and sort state live in
 * fields that are exposed through getters, and search() and sort() tell each fragment to redo its
 * work. The views used by most methods are looked up in setContentView, so it must run before
 * them. Subclasses supply the title, popup layout and fragment container, and may split the list
 * per fragment.
 */
package com.torbetia.alexandrov.library.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.torbetia.alexandrov.ad.NativeAdListener;
import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.holders.book.BookViewFlags;
import com.torbetia.alexandrov.library.callback.LastOpenedBookCallback;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.content.SortType;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.fragments.BaseFragment;
import com.torbetia.alexandrov.library.fragments.book.AuthorGroupListFragment;
import com.torbetia.alexandrov.library.fragments.book.BookListFragment;
import com.torbetia.alexandrov.library.fragments.book.CycleGroupListFragment;
import com.torbetia.alexandrov.library.fragments.book.ListFragment;
import com.torbetia.alexandrov.library.fragments.book.SeriesGroupListFragment;
import com.torbetia.alexandrov.library.model.data.AppInfo;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;
import com.torbetia.alexandrov.library.tasks.BookInfoSearchTask;
import com.torbetia.alexandrov.library.tasks.read.BookInfoArrayReadTask;
import com.torbetia.alexandrov.library.utils.BookUtils;
import com.torbetia.alexandrov.library.utils.PopupMenuUtils;
import com.torbetia.alexandrov.library.utils.SoftUtils;
import com.torbetia.alexandrov.library.utils.Utils;
import com.torbetia.alexandrov.library.widget.control.CheckControl;
import com.torbetia.alexandrov.library.widget.control.SingleControl;
import com.torbetia.alexandrov.library.widget.control.SortControl;

import java.util.List;

public abstract class BooksListActivity extends SidePanelActivity
        implements ListFragment.IListFragmentActivity, BookInfoArrayReadTask.IBookInfoArrayReadListener, NativeAdListener,
        LastOpenedBookCallback {

    /**
     * Request code used by onBookSelected; onActivityResult only handles results that carry it.
     */
    public static final int REQUEST_CODE_BOOK_PREVIEW_ACTIVITY = 1;

    /**
     * Extra keys read from the preview result. PARAM_SEARCH_TYPE must hold the name of a
     * SearchType constant, because it is passed to valueOf.
     */
    public static final String PARAM_SEARCH_TEXT = "SEARCH_TEXT";
    public static final String PARAM_SEARCH_TYPE = "SEARCH_TYPE";

    /**
     * Current query. search() trims it, and afterTextChanged compares against it so that setting
     * the same text from code does not start a second search.
     */
    protected String m_searchText = "";
    /**
     * SearchType.no means search mode is off; Back and the clear icon reset it to that value.
     */
    protected BookInfoSearchTask.SearchType m_searchType = BookInfoSearchTask.SearchType.no;
    /**
     * Sort state. For book lists sorted by date, downloading or opening, isSortAsc ignores
     * m_sortAsc.
     */
    protected SortType m_sortType = SortType.Date;
    protected boolean m_sortAsc = true;

    /**
     * Master list. The base getFragmentBookList hands this same instance to every fragment, and
     * refreshBook updates it in place.
     */
    protected BookInfoArray m_bookInfos = new BookInfoArray();

    /**
     * Non-null only while a read is running. onBookInfoArrayRead clears it, and onPause uses it to
     * cancel the read.
     */
    private BookInfoArrayReadTask m_bookInfoArrayReadTask = null;

    private LinearLayout llTitleBar;
    private LinearLayout llSearchBar;
    private EditText etSearch;
    private View vGesture;
    private RelativeLayout rlProgress;

    private FloatingActionButton fabRead;

    /**
     * Fed only by touches on vGesture, the overlay that is shown during search.
     */
    private GestureDetectorCompat m_gestureDetector;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        setTitlebarTitle(getTitleResId());

        llTitleBar = findViewById(R.id.ll_title_bar);
        llSearchBar = findViewById(R.id.ll_search_bar);

        rlProgress = findViewById(R.id.rl_progress);
        ((ProgressBar) rlProgress.findViewById(R.id.pb_progress)).getIndeterminateDrawable()
                .setColorFilter(ContextCompat.getColor(this, R.color.overlay_progress),
                        PorterDuff.Mode.SRC_IN);

        ((ImageView)findViewById(R.id.iv_search)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterSearch(true);

                m_searchType = BookInfoSearchTask.SearchType.Text;
                m_searchText = "";
                etSearch.setText(m_searchText);
                search();
            }
        });

        ((ImageView)findViewById(R.id.iv_sort)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortPopup(v);
            }
        });

        etSearch = (EditText)findViewById(R.id.et_search);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs only on a real change. Text set from code that equals m_searchText, as in
                // onActivityResult, does not search twice.
                if (!s.toString().equals(m_searchText)) {
                    m_searchType = BookInfoSearchTask.SearchType.Text;
                    m_searchText = s.toString();

                    search();
                }
            }
        });
        // The editor action only hides the keyboard, because searching already happens on every
        // text change. Returning true consumes the action.
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                hideKeyboard();

                return true;
            }
        });
        ((ImageView)findViewById(R.id.iv_clear)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitSearch();

                m_searchType = BookInfoSearchTask.SearchType.no;

                search();
            }
        });

        // Only onDown does anything: any touch on the overlay hides the keyboard. Every callback
        // that returns a value returns false, so no gesture is consumed.
        m_gestureDetector = new GestureDetectorCompat(this, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                hideKeyboard();

                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });

        vGesture = findViewById(R.id.v_gesture);
        if (vGesture != null) {
            vGesture.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Returning false lets the touch reach the views under the overlay, so the
                    // list still scrolls while the keyboard closes.
                    m_gestureDetector.onTouchEvent(motionEvent);

                    return false;
                }
            });
        }

        fabRead = findViewById(R.id.fab_read);
        fabRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLastReadBook();
            }
        });
    }

    @Override
    protected void setWallpaper() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateView();
    }

    @Override
    protected void onPause() {
        // Cancels the read only when the activity is finishing; on an ordinary pause the read
        // keeps going and still reports back.
        if (isFinishing() && m_bookInfoArrayReadTask != null)
            m_bookInfoArrayReadTask.cancel(true);

        super.onPause();
    }

    @Override
    protected boolean onPreBackPressed() {
        boolean result = super.onPreBackPressed();
        if (!result) {
            if (m_searchType != BookInfoSearchTask.SearchType.no) {
                exitSearch();

                m_searchType = BookInfoSearchTask.SearchType.no;

                search();

                result = true;
            }
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_BOOK_PREVIEW_ACTIVITY && data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                BookInfo bi = extras.getParcelable("book_info");
                if (bi != null) {
                    refreshBook(new BookInfoDbHelper().get(bi));
                }

                if (resultCode == RESULT_OK) {
                    String searchText = extras.getString(PARAM_SEARCH_TEXT);
                    if (searchText != null) {
                        // The search bar opens without forcing the keyboard, because the query
                        // arrives already filled in.
                        if (m_searchType == BookInfoSearchTask.SearchType.no)
                            enterSearch(false);

                        m_searchType = BookInfoSearchTask.SearchType.valueOf(extras.getString(PARAM_SEARCH_TYPE));
                        // Chooses the fragment for the search type: Author and Cycle use their
                        // groupings, Genre uses FragmentType.Genre, Tag uses the plain book list,
                        // and Text or others keep the current fragment.
                        switch (m_searchType) {
                            case Author:
                                showListFragment(ListFragment.FragmentType.Author);
                                break;
                            case Cycle:
                                showListFragment(ListFragment.FragmentType.Cycle);
                                break;
                            case Genre:
                                showListFragment(ListFragment.FragmentType.Genre);
                                break;
                            case Tag:
                                showListFragment(ListFragment.FragmentType.Book);
                                break;
                            default:
                                break;
                        }

                        // m_searchText is set before setText, so afterTextChanged sees equal text
                        // and the single search() below does the filtering.
                        m_searchText = searchText;
                        etSearch.setText(m_searchText);

                        search();
                    }
                }
            }
        }
    }

    @Override
    public void onFragmentCreated(BaseFragment fragment) {
        ListFragment listFragment = (ListFragment)fragment;
        listFragment.setBookList(getFragmentBookList(listFragment.getNumber()));
    }

    /**
     * Ads are off in the base; subclasses override this to allow them.
     */
    protected boolean isNativeAdAllowed() {
        return false;
    }

    @Override
    public boolean isNativeAdExpected(String adId) {
        boolean result = false;
        if (isNativeAdAllowed()) {
            ListFragment fragment = getListFragment();
            if (fragment instanceof BookListFragment)
                result = ((BookListFragment) fragment).isNativeAdExpected();
        }
        return result;
    }

    @Override
    public void onNativeAdLoaded(int adChannelId) {
        // Display is handed to the channel ad manager for the channel that finished loading.
        LibraryApplication.getChannelAdManager().showNow(adChannelId);
    }

    @Override
    public void onNativeAdDestroyed(Object nativeAd) {
        // Only a BookListFragment shows ads, so other fragments have nothing to remove.
        ListFragment fragment = getListFragment();
        if (fragment instanceof BookListFragment)
            ((BookListFragment) fragment).hideNativeAd(nativeAd);
    }

    @Override
    public void onAdClosed(String adId, boolean finished) {
        // do nothing
    }

    @Override
    public void onAdOpened(String adId) {
        // do nothing
    }

    @Override
    public void onAdFinished(String adId) {
        // do nothing
    }

    @Override
    public void showNativeAd(Object nativeAd) {
        ListFragment fragment = getListFragment();
        if (fragment instanceof BookListFragment)
            ((BookListFragment) fragment).showNativeAd(nativeAd);
    }

    protected void updateView() {
        // The stored setting is unboxed to a boolean. If it says hide, the button is hidden;
        // otherwise it shows only when a last read book exists and is downloaded.
        Boolean fabReadHide = (Boolean)getLibrarySettingsManager().get(LibrarySettingsManager.SETTINGS_NAME_HIDE_FAB_READ);
        if (fabReadHide) {
            fabRead.hide();
        } else {
            BookInfo lastReadBook = Utils.getLastReadBook();
            if (lastReadBook != null && BookUtils.isBookDownloaded(lastReadBook))
                fabRead.show();
            else
                fabRead.hide();
        }
    }

    protected void startBookInfoArrayRead(BookInfoDbHelper.BookInfoType bookInfoType) {
        // Reads when no app_info is stored, when the app version differs from
        // appAdDBSetting.version, or when its db flag is "on". For example, a matching version
        // with the flag "off" skips the read and only hides the progress overlay, leaving
        // m_bookInfos unchanged.
        AppInfo appInfo = getLibrarySettingsManager().getObject("app_info", AppInfo.class);
        if (appInfo == null || SoftUtils.compareAppVersion(LibraryApplication.getInstance().getAppVersionName(), appInfo.appAdDBSetting.version) != 0 || appInfo.appAdDBSetting.db.equals("on")) {
            m_bookInfoArrayReadTask = new BookInfoArrayReadTask(bookInfoType, this);
            m_bookInfoArrayReadTask.execute();
        } else {
            rlProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Used by setContentView to set the title bar text.
     */
    protected abstract int getTitleResId();

    /**
     * Called each time the sort popup opens. Its direct children are scanned for SortControl and
     * CheckControl items.
     */
    protected abstract ViewGroup inflatePopupMenu();

    @Override
    protected int getTitleBarResId() {
        return R.layout.titlebar_book_list;
    }

    @Override
    public BookViewFlags fillViewFlags(ListFragment listFragment, BookInfo bi, BookViewFlags viewFlags) {
        viewFlags.clear();

        if (listFragment == null)
            listFragment = getListFragment();

        if (listFragment != null)
            viewFlags = listFragment.fillViewFlags(bi, viewFlags);

        return viewFlags;
    }

    @Override
    public boolean isSortAsc(ListFragment.FragmentType fragmentType) {
        boolean result;
        switch (fragmentType) {
            case Author:
            case Cycle:
            case Series:
            case Genre:
                result = m_sortAsc;
                break;
            default:
                switch (m_sortType) {
                    case Date:
                    case Downloading:
                    case Opening:
                        result = false;
                        break;
                    default:
                        result = m_sortAsc;
                        break;
                }
        }

        return result;
    }

    @Override
    public SortType getSortType() {
        return m_sortType;
    }

    @Override
    public BookInfoSearchTask.SearchType getSearchType() {
        return m_searchType;
    }

    @Override
    public String getSearchText() {
        return m_searchText;
    }

    @Override
    public void onBookSelected(BookInfo bi) {
        Intent intent = LibraryApplication.getInstance().getBookPreviewActivityStartIntent(bi, m_bookInfos.size());
        startActivityForResult(intent, REQUEST_CODE_BOOK_PREVIEW_ACTIVITY);
    }

    @Override
    public void onBookMenuOpen(View v, BookInfo bookInfo) {
        PopupMenuUtils.showMenuBook(this, v, bookInfo, new PopupMenuUtils.IPopupMenuListener() {
            @Override
            public void onMenuItemSelected(int itemId) {
                BookInfo bi = new BookInfoDbHelper().get(bookInfo);
                refreshBook(bi);
            }
        });
    }

    @Override
    public void onBookInfoArrayRead(BookInfoArray bookInfos) {
        // Clears the reference first, so a later onPause does not cancel a task that has already
        // finished.
        m_bookInfoArrayReadTask = null;

        updateBookList(bookInfos);
    }

    /**
     * Callback that enumerateFragments applies to each attached ListFragment.
     */
    interface IFragmentEnumerator {
        void enumerate(ListFragment fragment);
    }

    private void showSortPopup(View anchor) {
        // Builds the popup from a freshly inflated layout. Sort items show the current sort as
        // checked, and any item click dismisses the popup before its action runs.
        final ViewGroup layout = inflatePopupMenu();
        final PopupWindow popup = new PopupWindow(layout, LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        SingleControl.ISingleControlListener singleControlListener = new SingleControl.ISingleControlListener() {
            @Override
            public void onControlClick(SingleControl singleControl) {
                popup.dismiss();

                SortControl sortControl = (SortControl)singleControl;
                onClickControlSort(sortControl.getSortType());
            }
        };
        SingleControl.ISingleControlListener checkControlListener = new SingleControl.ISingleControlListener() {
            @Override
            public void onControlClick(SingleControl singleControl) {
                popup.dismiss();

                CheckControl checkControl = (CheckControl)singleControl;
                onClickControlFlag(checkControl.getSettingsKey());
            }
        };

        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof SortControl) {
                SortControl sortControl = (SortControl)child;
                sortControl.check(m_sortType);
                sortControl.setListener(singleControlListener);
            } else if (child instanceof CheckControl) {
                CheckControl checkControl = (CheckControl) child;
                checkControl.setListener(checkControlListener);
            }

            updatePopupMenu(layout);
        }

        popup.setFocusable(true);
        popup.setTouchable(true);
        popup.setOutsideTouchable(false);
        // A transparent background drawable is set, so the popup shows only the layout's own
        // background.
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        popup.showAsDropDown(anchor);
    }

    private void onClickControlSort(SortType sortType) {
        // Choosing the sort that is already active does nothing, so fragments are not re-sorted
        // and not replaced.
        if (m_sortType != sortType) {
            m_sortType = sortType;

            sort();
        }
    }

    protected void onClickControlFlag(String settingsName) {
        // The base reacts only to the hide-read-books flag, by recomputing and pushing all
        // fragment lists; other setting keys are ignored here.
        if (LibrarySettingsManager.SETTINGS_NAME_HIDE_READ_BOOKS.equals(settingsName)) {
            updateFragmentBookLists(null);
            setFragmentBookLists();
        }
    }

    protected void updatePopupMenu(ViewGroup layout) {
        // Adjusts item visibility for the fragment now shown; subclasses may add their own rules.
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            int viewId = view.getId();
            if (viewId == R.id.fc_show_cycles) {
                ListFragment fragment = getListFragment();
                // The show-cycles flag only applies to the series grouping, so it is removed from
                // the menu for every other fragment; the bookshelf overrides this with its own rule.
                if (!(fragment instanceof SeriesGroupListFragment))
                    view.setVisibility(View.GONE);
            }
        }
    }

    protected void refreshBook(BookInfo bi) {
        // The book is replaced by indexOf, so it relies on BookInfo equality; a book that is not
        // in the master list leaves it unchanged.
        int index = m_bookInfos.indexOf(bi);
        if (index >= 0)
            m_bookInfos.set(index, bi);

        // The hook decides between rebuilding every fragment list and refreshing one book. For a
        // non-null book the base returns false, so only the single-book refresh runs.
        if (updateFragmentBookLists(bi))
            setFragmentBookLists();
        else
            refreshBookInFragments(bi);
    }

    protected void refreshBookInFragments(final BookInfo bi) {
        enumerateFragments(new IFragmentEnumerator() {
            @Override
            public void enumerate(ListFragment fragment) {
                fragment.refreshBook(bi);
            }
        });
    }

    /**
     * Hook that reports whether fragment lists must be reset through setFragmentBookLists. The
     * base answers true only for null, which means a full reload.
     */
    protected boolean updateFragmentBookLists(BookInfo bi) {
        return bi == null;
    }

    protected void updateBookList(BookInfoArray bookInfos) {
        setBookList(bookInfos);
    }

    /**
     * A null result is treated as an empty list. The progress overlay is hidden once the lists are
     * pushed.
     */
    protected void setBookList(BookInfoArray bookInfos) {
        m_bookInfos.clear();
        if (bookInfos != null)
            m_bookInfos.addAll(bookInfos);

        updateFragmentBookLists(null);
        setFragmentBookLists();

        rlProgress.setVisibility(View.GONE);
    }

    protected void setFragmentBookLists() {
        enumerateFragments(new IFragmentEnumerator() {
            @Override
            public void enumerate(ListFragment fragment) {
                fragment.setBookList(getFragmentBookList(fragment.getNumber()));
            }
        });
    }

    /**
     * In the base, every fragment number gets the same master list.
     */
    protected BookInfoArray getFragmentBookList(int fragmentNumber) {
        return m_bookInfos;
    }

    protected void search() {
        // The trimmed text is stored back, so getSearchText returns it without surrounding spaces.
        m_searchText = m_searchText.trim();

        enumerateFragments(new IFragmentEnumerator() {
            @Override
            public void enumerate(ListFragment fragment) {
                fragment.search();
            }
        });
    }

    /**
     * Swaps the title bar for the search bar and shows the touch overlay. The keyboard is forced
     * open only when asked.
     */
    private void enterSearch(boolean keyboard) {
        llTitleBar.setVisibility(View.GONE);
        llSearchBar.setVisibility(View.VISIBLE);

        vGesture.setVisibility(View.VISIBLE);

        if (keyboard) {
            etSearch.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * Reverses enterSearch. The overlay is made INVISIBLE, so it keeps its layout space but no
     * longer receives touches.
     */
    private void exitSearch() {
        hideKeyboard();

        vGesture.setVisibility(View.INVISIBLE);

        llSearchBar.setVisibility(View.GONE);
        llTitleBar.setVisibility(View.VISIBLE);
    }

    protected void sort() {
        // Every fragment re-sorts first, then the shown fragment is switched if the new sort needs
        // another kind. For example, going from Date to Author replaces a BookListFragment with an
        // AuthorGroupListFragment; sort types not listed keep the current fragment.
        enumerateFragments(new IFragmentEnumerator() {
            @Override
            public void enumerate(ListFragment fragment) {
                fragment.sort();
            }
        });

        ListFragment fragment = getListFragment();
        switch (m_sortType) {
            case Date:
            case Downloading:
            case Opening:
            case Title:
                if (!(fragment instanceof BookListFragment))
                    showListFragment(ListFragment.FragmentType.Book);
                break;
            case Author:
                if (!(fragment instanceof AuthorGroupListFragment))
                    showListFragment(ListFragment.FragmentType.Author);
                break;
            case Cycle:
                if (!(fragment instanceof CycleGroupListFragment))
                    showListFragment(ListFragment.FragmentType.Cycle);
                break;
            default:
                break;
        }
    }

    protected void showListFragment(ListFragment.FragmentType fragmentType) {
        // Creates a fragment of the given type with number 0 and replaces whatever the container
        // holds. commit() schedules the change rather than applying it at once.
        ListFragment fragment = ListFragment.createFragment(fragmentType, 0, this);
        getSupportFragmentManager().beginTransaction().replace(getFragmentContainerResId(), fragment).commit();
    }

    protected ListFragment getListFragment() {
        // The cast assumes the container holds a ListFragment; an empty container gives null.
        return (ListFragment) getSupportFragmentManager().findFragmentById(getFragmentContainerResId());
    }

    protected abstract int getFragmentContainerResId();

    protected void enumerateFragments(IFragmentEnumerator fragmentEnumerator) {
        // Visits only the ListFragment instances among the fragments attached to the support
        // manager and skips the rest.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof ListFragment) {
                ListFragment listFragment = (ListFragment)fragment;
                fragmentEnumerator.enumerate(listFragment);
            }
        }
    }
}
