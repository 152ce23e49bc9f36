package com.torbetia.alexandrov.library.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.torbetia.alexandrov.ad.AdListener;
import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.ad.LibraryChannelAdManager;
import com.torbetia.alexandrov.library.adapters.BookListAdapter;
import com.torbetia.alexandrov.library.adapters.PreviewBookListAdapter;
import com.torbetia.alexandrov.library.adapters.holders.book.BookViewFlags;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.manager.GraphicsManager;
import com.torbetia.alexandrov.library.manager.StyleManager;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;
import com.torbetia.alexandrov.library.tasks.BookInfoSearchTask;
import com.torbetia.alexandrov.library.tasks.BooksDownloadTask;
import com.torbetia.alexandrov.library.utils.BookUtils;

import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.BlurTransformation;

/**
 * Book card: cover, title, authors, cycle, genres, tags, description and a strip of the other books
 * of the cycle (or of the authors). The book is downloaded here, after an ad when isAdOnDownload(),
 * and then read. The result for the book list carries "book_info" and, for a search, the search
 * text and type.
 */
public abstract class BookPreviewActivity extends TitlebarWallpaperActivity implements BooksDownloadTask.IBooksDownloadListener,
        AdListener, BookListAdapter.IBookListAdapterListener, BookInfoSearchTask.IBookInfoSearchListener {

    /**
     * The same key carries the book in the start extras and in the result sent back to the book
     * list.
     */
    protected static final String ARG_BOOK_INFO = "book_info";

    protected BookInfo m_bookInfo;

    private Button m_btnDownload;
    private PreviewBookListAdapter m_adapter;
    private Target m_coverTarget;
    /**
     * Set only while an interstitial shown for a download is open; onAdClosed clears it, so each
     * ad gives at most one download.
     */
    private boolean m_downloadAfterAd = false;

    protected abstract boolean isAdOnDownload();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must run before setContentView, which calls setWallpaper, and that reads
        // m_bookInfo.urlCover.
        readBookInfo(getIntent());
        setContentView(R.layout.activity_book_preview);

        m_btnDownload = findViewById(R.id.btn_download);
        m_btnDownload.setOnClickListener(v -> onClickDownload());
        findViewById(R.id.tv_authors).setOnClickListener(v -> search(BookInfoSearchTask.SearchType.Author, m_bookInfo.authors));
        findViewById(R.id.tv_cycle).setOnClickListener(v -> search(BookInfoSearchTask.SearchType.Cycle, m_bookInfo.cycle));

        m_adapter = new PreviewBookListAdapter(this, this);
        RecyclerView rvBooks = findViewById(R.id.rv_books);
        rvBooks.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rvBooks.setAdapter(m_adapter);

        showBook();

        LibraryChannelAdManager adManager = LibraryApplication.getChannelAdManager();
        // Registered so onAdClosed can start the download that waits on the interstitial.
        adManager.registerAdListener(this);
        // Pushed here and popped in onDestroy, so the book-info group stays active for the card's
        // whole life.
        adManager.pushActiveGroup(LibraryChannelAdManager.GROUP_BOOK_INFO);
    }

    @Override
    protected void onDestroy() {
        LibraryChannelAdManager adManager = LibraryApplication.getChannelAdManager();
        adManager.popActiveGroup(LibraryChannelAdManager.GROUP_BOOK_INFO);
        adManager.unregisterAdListener(this);

        super.onDestroy();
    }

    // FilteredBookListActivity starts the preview with CLEAR_TOP | SINGLE_TOP, so another book may
    // come here
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Without this, getIntent would still return the first book's intent.
        setIntent(intent);
        readBookInfo(intent);
        // setContentView is not called again, so the new book's wallpaper must be requested here.
        setWallpaper();
        showBook();
    }

    @Override
    protected void setWallpaper() {
        // With no cover URL, no request is made and the window keeps its current background.
        if (!m_bookInfo.urlCover.isEmpty()) {
            setWallpaper(Picasso.get().load(m_bookInfo.urlCover).transform(new BlurTransformation(this, GraphicsManager.BLUR_RADIUS_BOOK_PREVIEW)));
        }
    }

    private void readBookInfo(Intent intent) {
        // This assumes the intent has extras. The parcel only identifies the book; the fields
        // shown come from the database record.
        BookInfo bookInfo = intent.getExtras().getParcelable(ARG_BOOK_INFO);
        m_bookInfo = new BookInfoDbHelper().get(bookInfo);

        // The result is set at once, so even leaving with Back returns RESULT_OK and the book;
        // search() replaces it.
        Intent result = new Intent();
        result.putExtra(ARG_BOOK_INFO, m_bookInfo);
        setResult(RESULT_OK, result);
    }

    private void showBook() {
        StyleManager styleManager = StyleManager.getInstance(this);

        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setTypeface(styleManager.getTypeface(StyleManager.FONT_ID_BOOK_TITLE));
        tvTitle.setText(m_bookInfo.title);

        TextView tvAuthors = findViewById(R.id.tv_authors);
        tvAuthors.setTypeface(styleManager.getTypeface(StyleManager.FONT_ID_PREVIEW_SEARCH));
        tvAuthors.setText(m_bookInfo.authors);

        TextView tvCycle = findViewById(R.id.tv_cycle);
        tvCycle.setTypeface(styleManager.getTypeface(StyleManager.FONT_ID_PREVIEW_SEARCH));
        tvCycle.setText(getString(R.string.preview_cycle_format, m_bookInfo.cycle, m_bookInfo.cycleNumber));
        tvCycle.setVisibility(m_bookInfo.cycle.isEmpty() ? View.GONE : View.VISIBLE);

        TextView tvDescription = findViewById(R.id.tv_description);
        tvDescription.setTypeface(styleManager.getTypeface(StyleManager.FONT_ID_PREVIEW_DESCRIPTION));
        tvDescription.setText(m_bookInfo.description);

        addSearchLinks(R.id.ll_genres, m_bookInfo.genres, BookInfoSearchTask.SearchType.Genre);
        addSearchLinks(R.id.ll_tags, m_bookInfo.tags, BookInfoSearchTask.SearchType.Tag);

        final ImageView ivCover = findViewById(R.id.iv_cover);
        // Kept in a field because Picasso holds its Target only weakly; a local target could be
        // collected before the bitmap arrives.
        m_coverTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                ivCover.setImageBitmap(bitmap);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        BookUtils.loadBookCover(this, m_bookInfo, ivCover, true, GraphicsManager.BLUR_RADIUS_NO, m_coverTarget);

        updateDownloadButton();

        // The strip: the other books of the cycle, or of the authors when there is no cycle
        findViewById(R.id.ll_books).setVisibility(View.GONE);
        boolean byCycle = !m_bookInfo.cycle.isEmpty();
        // The search runs over every stored book of the same kind, fanfics or books, and the strip
        // stays hidden until it ends.
        BookInfoArray books = new BookInfoDbHelper().getAll(m_bookInfo.isFanfic() ? BookInfoDbHelper.BookInfoType.Fanfics : BookInfoDbHelper.BookInfoType.Books);
        new BookInfoSearchTask(byCycle ? m_bookInfo.cycle : m_bookInfo.authors,
                byCycle ? BookInfoSearchTask.SearchType.Cycle : BookInfoSearchTask.SearchType.Author, this).execute(books);
    }

    private void addSearchLinks(int containerId, ArrayList<String> names, final BookInfoSearchTask.SearchType searchType) {
        LinearLayout container = findViewById(containerId);
        // Clearing first keeps links from doubling when onNewIntent shows another book. Null names
        // leave the container empty.
        container.removeAllViews();
        if (names == null) {
            return;
        }

        Typeface typeface = StyleManager.getInstance(this).getTypeface(StyleManager.FONT_ID_PREVIEW_SEARCH);
        for (final String name : names) {
            TextView tvLink = (TextView) getLayoutInflater().inflate(R.layout.item_preview_link, container, false);
            tvLink.setTypeface(typeface);
            tvLink.setText(name);
            tvLink.setOnClickListener(v -> search(searchType, name));
            container.addView(tvLink);
        }
    }

    private void updateDownloadButton() {
        m_btnDownload.setText(BookUtils.isBookDownloaded(m_bookInfo) ? R.string.preview_read : R.string.preview_download);
    }

    private void search(BookInfoSearchTask.SearchType searchType, String searchText) {
        // getCallingActivity is non-null only when the card was started for a result.
        if (getCallingActivity() != null) {
            // Started for a result by the book list, which runs the search itself
            Intent result = new Intent();
            result.putExtra(ARG_BOOK_INFO, m_bookInfo);
            result.putExtra(BooksListActivity.PARAM_SEARCH_TEXT, searchText);
            result.putExtra(BooksListActivity.PARAM_SEARCH_TYPE, searchType.name());
            setResult(RESULT_OK, result);
            finish();
        }
        else {
            startActivity(FilteredBookListActivity.getStartIntent(this, searchType, searchText));
        }
    }

    // One button: download, or read once downloaded
    private void onClickDownload() {
        if (BookUtils.isBookDownloaded(m_bookInfo)) {
            startActivity(BookReadActivity.getStartIntent(this, m_bookInfo, true));
        }
        else if (isAdOnDownload() && LibraryApplication.getChannelAdManager().showNow(LibraryChannelAdManager.CHANNEL_INTERSTITIAL)) {
            // The download starts when the ad is closed
            m_downloadAfterAd = true;
        }
        else {
            download();
        }
    }

    private void download() {
        BookInfoArray books = new BookInfoArray();
        books.add(m_bookInfo);
        new BooksDownloadTask(this).execute(books);
    }

    private void onDownloadFinished(String error) {
        destroyProgress();
        if (error != null) {
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }

        // The book is re-read even after an error or a cancel, so the button shows whatever was
        // actually saved.
        m_bookInfo = new BookInfoDbHelper().get(m_bookInfo);
        updateDownloadButton();
    }

    @Override
    public void onBooksDownloadBegin() {
        createProgress(getString(R.string.preview_downloading), false, true);
    }

    @Override
    public void onBookDownloaded(int bookNum, BookInfo bookInfo) {
    }

    @Override
    public void onBooksDownloadEnd(String error) {
        onDownloadFinished(error);
    }

    @Override
    public void onBooksDownloadCancel(int downloaded, String error) {
        onDownloadFinished(error);
    }

    @Override
    public void onAdOpened(String adName) {
    }

    @Override
    public void onAdClosed(String adName, boolean finished) {
        // Any ad closing starts the waiting download, whichever ad it was and whether or not it
        // finished.
        if (m_downloadAfterAd) {
            m_downloadAfterAd = false;
            download();
        }
    }

    @Override
    public void onAdFinished(String adName) {
    }

    @Override
    public BookViewFlags fillViewFlags(BookInfo bookInfo, BookViewFlags viewFlags) {
        return viewFlags;
    }

    @Override
    public void onBookSelected(BookInfo bookInfo) {
        // The strip's item count is passed as bookNumber, not the tapped position.
        startActivity(LibraryApplication.getInstance().getBookPreviewActivityStartIntent(bookInfo, m_adapter.getItemCount()));
    }

    @Override
    public void onBookMenuOpen(View anchor, BookInfo bookInfo) {
    }

    @Override
    public void onBookInfoSearchEnd(BookInfoArray books) {
        // The open book is left out of its own strip, and an empty result keeps the strip hidden.
        books.remove(m_bookInfo);
        books.sortByCycle(true);
        m_adapter.setBooks(books);
        findViewById(R.id.ll_books).setVisibility(books.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Subclasses build their start intents with this; the key must match the one readBookInfo
     * reads.
     */
    protected static Bundle createStartIntentData(BookInfo bookInfo) {
        Bundle data = new Bundle();
        data.putParcelable(ARG_BOOK_INFO, bookInfo);
        return data;
    }
}
