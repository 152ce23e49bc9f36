package com.torbetia.alexandrov.library.fragments.read;

import android.app.AlertDialog;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.ReadPagesAdapter;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.db.BookmarkDbHelper;
import com.torbetia.alexandrov.library.db.StatisticsDbHelper;
import com.torbetia.alexandrov.library.manager.StyleManager;
import com.torbetia.alexandrov.library.model.Book;
import com.torbetia.alexandrov.library.model.BookViewParams;
import com.torbetia.alexandrov.library.model.Bookmark;
import com.torbetia.alexandrov.library.model.ContentMark;
import com.torbetia.alexandrov.library.model.PageArray;
import com.torbetia.alexandrov.library.model.Statistics;
import com.torbetia.alexandrov.library.model.TextMarkArray;
import com.torbetia.alexandrov.library.model.ViewParams;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.tasks.BookLoadTask;
import com.torbetia.alexandrov.library.utils.UserUtils;

/**
 * The page reader. It lays the activity's book out for the size of its pages (BookLoadTask), shows
 * the pages and one extra page after them, keeps the reading position and counts the reading
 * statistics.
 */
public class BookReadFragment extends ReadFragment implements BookLoadTask.IBookLoadListener {

    // Read by PageFragment
    ViewParams m_viewParams;
    /**
     * Set by the end page while its view exists and cleared in its onDestroyView; setAd passes ads
     * to it.
     */
    PageFragment m_endPage;
    /**
     * Null when there is no ad; kept so an end page made later shows it too.
     */
    Object m_ad;

    private ViewPager m_vpPages;
    private View m_llToolbar;
    private View m_llProgress;
    private ProgressBar m_pbProgress;
    private TextView m_tvProgress;
    private TextView m_tvPageNumber;

    private ReadPagesAdapter m_adapter;
    private BookLoadTask m_loadTask;
    /**
     * Set by onBookFormatError; a load that ends after an error shows no book.
     */
    private boolean m_formatError;
    /**
     * True while showBook moves the pager, so onPageShown neither counts nor stores those moves.
     */
    private boolean m_showing;
    /**
     * Last shown pager position; a move to a larger one counts as a read page.
     */
    private int m_position;

    /**
     * Counted since the last saveStatistics, then added to the stored totals and reset in onPause.
     */
    private int m_readPages;
    private int m_readBooks;
    /**
     * Start of the current visible period, in elapsed real-time milliseconds.
     */
    private long m_resumeTime;

    public static BookReadFragment newInstance() {
        return new BookReadFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_book_read, container, false);

        m_vpPages = view.findViewById(R.id.vp_pages);
        // The pages are made anew for each view of the reader (showBook), so the pager keeps no state
        m_vpPages.setSaveEnabled(false);
        m_llToolbar = view.findViewById(R.id.ll_toolbar);
        m_llProgress = view.findViewById(R.id.ll_progress);
        m_pbProgress = view.findViewById(R.id.pb_progress);
        m_tvProgress = view.findViewById(R.id.tv_progress);
        m_tvPageNumber = view.findViewById(R.id.tv_page_number);

        view.findViewById(R.id.btn_contents).setOnClickListener(v -> showContents());
        view.findViewById(R.id.btn_bookmark).setOnClickListener(v -> addBookmark());
        view.findViewById(R.id.btn_settings).setOnClickListener(v -> getReadActivity().showSettings());

        m_vpPages.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onPageShown(position);
            }
        });
        // The page size is known only after layout; a new size may need a new layout of the book
        m_vpPages.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Both sizes go into the view params, so a change of either may need a new layout.
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                v.post(() -> {
                    // Only while this view is still the fragment's
                    if (getView() != null && v == m_vpPages) {
                        prepareBook();
                    }
                });
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // saveStatistics counts the reading time from here.
        m_resumeTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The reading position lives in the stored BookInfo
        new BookInfoDbHelper().set(getReadActivity().m_book.getBookInfo());
        // Adds the time since onResume; the page and book counters start again at zero.
        saveStatistics();
    }

    @Override
    public void onDestroyView() {
        if (m_loadTask != null) {
            // Cancelled without interrupting; the orientation locked for the load is released here
            // as well.
            m_loadTask.cancel(false);
            m_loadTask = null;
            getReadActivity().lockOrientation(false);
        }
        // A new view gets a new adapter in showBook, which first removes the old child pages.
        m_adapter = null;

        super.onDestroyView();
    }

    @Override
    public boolean onBackPressed() {
        getReadActivity().exit();
        return true;
    }

    public boolean isAdExpected() {
        // An ad is wanted only while a book is shown and none is held.
        return m_adapter != null && m_ad == null;
    }

    public void setAd(Object adView) {
        m_ad = adView;
        if (m_endPage != null) {
            // An end page already made shows the ad at once; one made later picks it up in
            // onCreateView.
            m_endPage.showAd(adView);
        }
    }

    public void hideAd() {
        // Clears the stored ad and empties the end page.
        setAd(null);
    }

    void toggleToolbar() {
        // The state is kept in the activity, so showBook restores it for a new view.
        getReadActivity().m_toolbarVisible = !getReadActivity().m_toolbarVisible;
        m_llToolbar.setVisibility(getReadActivity().m_toolbarVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the book at once when it is laid out for this page size; otherwise loads it.
     */
    private void prepareBook() {
        // Padding on both sides, e.g. a 1080 x 1920 pager with 32 px padding gives pages of 1016 x
        // 1856.
        int padding = 2 * getResources().getDimensionPixelSize(R.dimen.read_page_padding);
        m_viewParams = createViewParams(m_vpPages.getWidth() - padding, m_vpPages.getHeight() - padding);

        Book book = getReadActivity().m_book;
        BookViewParams bookViewParams = book.getBookViewParams();
        // A book already laid out for equal params is reused, e.g. when the view is made again at
        // the same size.
        if (bookViewParams != null && bookViewParams.isEqual(m_viewParams) && book.getPagesCount() > 0) {
            showBook(book);
        }
        else {
            if (m_loadTask != null) {
                // Only the load for the current size is kept.
                m_loadTask.cancel(false);
            }
            // Reset for each load, so an earlier error does not hide the new result.
            m_formatError = false;
            m_loadTask = new BookLoadTask(book.getBookInfo(), this);
            // The task waits for its own download task, so it must not run on the serial executor
            m_loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, m_viewParams);
        }
    }

    private ViewParams createViewParams(int width, int height) {
        LibrarySettingsManager settingsManager = getReadActivity().getLibrarySettingsManager();
        // Stored in sp; e.g. 18 sp at a scaled density of 2.0 gives 36 px.
        int fontSize = settingsManager.get(SETTINGS_NAME_FONT_SIZE, FONT_SIZE_DEFAULT);

        ViewParams viewParams = new ViewParams();
        viewParams.m_fontName = (String) settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_BOOK_FONT_NAME);
        viewParams.m_fontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSize, getResources().getDisplayMetrics());
        viewParams.m_width = width;
        viewParams.m_height = height;
        viewParams.m_textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        viewParams.m_textPaint.density = getResources().getDisplayMetrics().density;
        // PageFragment takes its typeface from this paint, so both use the font chosen in
        // SettingsReadFragment.
        viewParams.m_textPaint.setTypeface(StyleManager.getInstance(getContext()).getTypeface(viewParams.m_fontName));
        viewParams.m_textPaint.setTextSize(viewParams.m_fontSize);

        return viewParams;
    }

    private void showBook(Book book) {
        getReadActivity().m_book = book;
        // Clamped to the first page when getPageNumber gives a negative number.
        int page = Math.max(0, book.getPageNumber(book.getStartOffset()));
        // A negative start offset is replaced through the page shown.
        if (book.getStartOffset() < 0) {
            book.setStartPageNumber(page);
        }

        m_llProgress.setVisibility(View.GONE);
        m_llToolbar.setVisibility(getReadActivity().m_toolbarVisible ? View.VISIBLE : View.GONE);

        // Page changes made here are not the reader's
        m_showing = true;
        if (m_adapter == null) {
            // Pages left from an earlier view or a recreated reader hold the text they were made with
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            for (Fragment fragment : getChildFragmentManager().getFragments()) {
                transaction.remove(fragment);
            }
            // Committed now so the old pages are gone before the new adapter is set; allowing
            // state loss lets this run after the state was saved.
            transaction.commitNowAllowingStateLoss();
            m_adapter = new ReadPagesAdapter(getChildFragmentManager(), book);
            m_vpPages.setAdapter(m_adapter);
        }
        // Pages kept from an earlier view or page size are made again
        m_adapter.refresh(book, true);
        m_vpPages.setCurrentItem(page, false);
        m_showing = false;

        // Set after the move, so the next page change compares against the page now shown.
        m_position = page;
        updatePageNumber();

        LibrarySettingsManager settingsManager = getReadActivity().getLibrarySettingsManager();
        // The tutorial is offered on every show until the stored flag is true.
        boolean tutorialShown = settingsManager.get(TutorialReadFragment.SETTINGS_NAME_TUTORIAL_SHOWN, false);
        if (!tutorialShown) {
            getReadActivity().showTutorial();
        }
    }

    private void onPageShown(int position) {
        if (m_showing) {
            return;
        }

        Book book = getReadActivity().m_book;
        // A position equal to the page count is the extra end page.
        if (position < book.getPagesCount()) {
            // Only forward moves count, so going back and forward again counts the page again.
            if (position > m_position) {
                m_readPages++;
            }
            // Moves the reading position, which onPause saves to the database.
            book.setStartPageNumber(position);
        }
        else if (!book.getBookInfo().isRead()) {
            // The extra page after the last one: the book is finished
            book.getBookInfo().setRead();
            // Saved at once rather than in onPause.
            new BookInfoDbHelper().set(book.getBookInfo());
            // Counted once per book, as isRead is checked first.
            m_readBooks++;
        }
        m_position = position;

        updatePageNumber();
    }

    private void updatePageNumber() {
        int count = getReadActivity().m_book.getPagesCount();
        // Blank on the end page; e.g. position 4 of 120 pages passes 5 and 120 to the format.
        m_tvPageNumber.setText(m_position < count ? getString(R.string.book_pages_format, m_position + 1, count) : "");
    }

    private void showContents() {
        final Book book = getReadActivity().m_book;
        final TextMarkArray contents = book.getContents(false);
        // The contents entries are ContentMark, whose texts become the dialog items.
        String[] titles = new String[contents.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((ContentMark) contents.get(i)).getText();
        }

        // A chosen entry moves the pager to the page that holds its mark.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.read_contents)
                .setItems(titles, (dialog, which) -> m_vpPages.setCurrentItem(book.getPageNumber(contents.get(which))))
                .show();
    }

    private void addBookmark() {
        Book book = getReadActivity().m_book;
        // The bookmark keeps the exact start offset; its text is that of the page holding it.
        int page = book.getPageNumber(book.getStartOffset());
        Bookmark bookmark = new Bookmark(book.getBookInfo(), book.getStartOffset(), book.getPageText(page).toString());
        new BookmarkDbHelper().set(bookmark);

        Toast.makeText(getContext(), R.string.read_bookmark_added, Toast.LENGTH_SHORT).show();
    }

    private void saveStatistics() {
        StatisticsDbHelper helper = new StatisticsDbHelper();
        // The lookup record carries the user's nick only when someone is logged in.
        Statistics statistics = helper.get(UserUtils.isLoggedIn() ? new Statistics(UserUtils.getUser().nick) : new Statistics());
        statistics.readPages += m_readPages;
        statistics.readBooks += m_readBooks;
        // Whole seconds, e.g. 95,400 ms of reading adds 95.
        statistics.readTime += (SystemClock.elapsedRealtime() - m_resumeTime) / 1000;
        helper.set(statistics);

        // Reset so the next pause adds only what came after this one.
        m_readPages = 0;
        m_readBooks = 0;
    }

    @Override
    public void onBookLoadBegin() {
        // Orientation stays fixed during the load; it is released in onBookLoadEnd or
        // onDestroyView.
        getReadActivity().lockOrientation(true);

        m_llProgress.setVisibility(View.VISIBLE);
        m_pbProgress.setVisibility(View.VISIBLE);
        m_pbProgress.setIndeterminate(true);
        m_tvProgress.setText(R.string.read_loading);
    }

    @Override
    public void onBookFormatError(String error) {
        m_formatError = true;

        // The error text stays in place of the progress until a new load starts.
        m_pbProgress.setVisibility(View.GONE);
        m_tvProgress.setText(error);
    }

    @Override
    public void onBookFormatEnd(BookInfo bookInfo, BookViewParams bookViewParams, int bookSize) {
        // From here the progress counts up to bookSize.
        m_pbProgress.setIndeterminate(false);
        m_pbProgress.setMax(bookSize);
        m_pbProgress.setProgress(0);
    }

    @Override
    public void onBookLayoutProgress(PageArray pages, int size) {
        m_pbProgress.setProgress(size);
    }

    @Override
    public void onBookLoadEnd(Book book) {
        // Cleared first, so onDestroyView neither cancels nor unlocks again.
        m_loadTask = null;
        getReadActivity().lockOrientation(false);

        if (book == null) {
            // Out of memory
            getReadActivity().showLoadErrorDialog();
        }
        else if (!m_formatError) {
            // The reader keeps the BookInfo it opened
            book.setBookInfo(getReadActivity().m_book.getBookInfo());
            showBook(book);
        }
    }
}
