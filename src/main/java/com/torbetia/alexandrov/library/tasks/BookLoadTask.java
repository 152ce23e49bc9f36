/*
 * Loads a book for reading on a background thread. It takes a stored copy from the database if
 * there is one; otherwise it downloads the text if needed, formats it, splits it into pages and
 * saves the result. The view parameters passed to execute drive both the page size and the text
 * layout. Progress crosses to the UI thread as Bundles tagged with a notify id, which
 * onProgressUpdate turns into listener calls for a format error, the end of formatting with the
 * file size, and the pages of each laid-out block. Downloading runs a separate BooksDownloadTask
 * and blocks on this object's monitor until its end or cancel callback fires.
 */
package com.torbetia.alexandrov.library.tasks;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.db.BookDbHelper;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.manager.FileManager;
import com.torbetia.alexandrov.library.model.Book;
import com.torbetia.alexandrov.library.model.BookViewParams;
import com.torbetia.alexandrov.library.model.Page;
import com.torbetia.alexandrov.library.model.PageArray;
import com.torbetia.alexandrov.library.model.TextMarkArray;
import com.torbetia.alexandrov.library.model.ViewParams;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;
import com.torbetia.alexandrov.library.text.formatter.Fb2TextFormatter;
import com.torbetia.alexandrov.library.text.formatter.PlainTextFormatter;
import com.torbetia.alexandrov.library.utils.BookUtils;
import com.torbetia.alexandrov.library.utils.WidgetUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class BookLoadTask extends AsyncTask<ViewParams, Bundle, Book>
{
    //region constants
    public static final int NOTIFY_ID_FORMAT_ERROR = 0;
    public static final int NOTIFY_ID_FORMAT_END = 1;
    public static final int NOTIFY_ID_LAYOUT_PROGRESS = 2;

    public static final String NOTIFY_DATA_ID = "id";
    public static final String NOTIFY_DATA_BOOK_INFO = "book_info";
    public static final String NOTIFY_DATA_VIEW_PARAMS = "view_params";
    public static final String NOTIFY_DATA_PAGES = "pages";
    public static final String NOTIFY_DATA_ERROR = "error";
    /**
     * Holds the file size in a format-end Bundle and the block start offset in a layout-progress
     * Bundle.
     */
    public static final String NOTIFY_DATA_SIZE = "size";

    /**
     * Minimum number of characters laid out at once; each block is then extended to the end of its
     * paragraph.
     */
    private static final int LAYOUT_TEXT_BLOCK_LENGTH = 8 * 1024;
    //endregion

    //region interface
    public interface IBookLoadListener
    {
        void onBookLoadBegin();
        void onBookFormatError(String a_error);
        void onBookFormatEnd(BookInfo a_bookInfo, BookViewParams a_bookViewParams, int a_bookSize);
        void onBookLayoutProgress(PageArray a_pages, int a_size);
        void onBookLoadEnd(Book a_book);
    }
    //endregion

    //region members
    private IBookLoadListener m_listener;


    private BookInfo m_bookInfo;
    /**
     * Set from the execute argument at the start of doInBackground and read by layout.
     */
    private ViewParams m_viewParams = null;
    /**
     * Guarded by this object's monitor; notifyDownloaded sets it and waitDownloaded waits for it.
     */
    private boolean m_downloaded = false;
    //endregion

    //region methods
    //region initialization
    public BookLoadTask(BookInfo a_bookInfo, IBookLoadListener a_listener)
    {
        m_bookInfo = a_bookInfo;
        m_listener = a_listener;
    }
    //endregion

    //region core

    //region async task
    //region UI
    @Override
    public void onPreExecute()
    {
        super.onPreExecute();

        m_listener.onBookLoadBegin();
    }

    @Override
    protected Book doInBackground(ViewParams... params)
    {
        m_viewParams = params[0];
        final BookViewParams bookViewParams = new BookViewParams(m_viewParams);
        try
        {
            // A book already stored for this info and these view parameters only needs its text
            // read back; no formatting or layout runs.
            Book book = (new BookDbHelper()).get(m_bookInfo, bookViewParams);
            if (book != null)
            {
                BookUtils.readBook(book);
            }
            else
            {
                book = new Book(m_bookInfo, bookViewParams);

                // A download is attempted only when the text file is missing; a cancelled task
                // skips the error report and returns the book.
                if (!BookUtils.isBookDownloaded(book))
                {
                    download();
                    if (!isCancelled() && !BookUtils.isBookDownloaded(book))
                    {
                        // A failed download leaves no file to format
                        notifyFormatError(R.string.error_book_load_format);
                        return book;
                    }
                }

                if (!isCancelled())
                {
                    // An unformatted book goes through the FB2 formatter if its first line looks
                    // like XML and through the plain-text one otherwise; only a successful format
                    // updates the stored book info.
                    if (!BookUtils.isBookFormatted(book))
                    {
                        boolean result;
                        if (isXml(book))
                        {
                            final Fb2TextFormatter formatter = new Fb2TextFormatter();
                            result = formatter.format(book);
                        }
                        else
                        {
                            final PlainTextFormatter formatter = new PlainTextFormatter();
                            result = formatter.format(book);
                        }
                        if (!isCancelled())
                        {
                            if (result)
                            {
                                final BookInfoDbHelper bookInfoHelper = new BookInfoDbHelper();
                                bookInfoHelper.set(book.getBookInfo());
                            }
                            else
                            {
                                notifyFormatError(R.string.error_book_load_format);

                                return book;
                            }
                        }
                        else
                        {
                            return book;
                        }
                    }
                    else
                    {
                        BookUtils.readBook(book);
                    }

                    // The size is the byte length of the text file, cast to int.
                    final File file = FileManager.getInstance().getFile(m_bookInfo.fileText);
                    int bookSize = (int)file.length();
                    notifyFormatEnd(book.getBookInfo(), book.getBookViewParams(), bookSize);

                    // Layout starts even if a cancel has been requested and stops at its next
                    // check; the book is saved only if the task was not cancelled.
                    layout(book);

                    if (!isCancelled())
                    {
                        BookUtils.saveBookDb(book);
                    }
                }
            }

            return book;
        }
        catch (OutOfMemoryError error)
        {
            error.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(Bundle... progresses)
    {
        final Bundle progress = progresses[0];
        switch (progress.getInt(NOTIFY_DATA_ID))
        {
            case NOTIFY_ID_FORMAT_ERROR:
            {
                String error = progress.getString(NOTIFY_DATA_ERROR);
                m_listener.onBookFormatError(error);
            }
            break;

            case NOTIFY_ID_FORMAT_END:
            {
                BookInfo bookInfo = progress.getParcelable(NOTIFY_DATA_BOOK_INFO);
                BookViewParams bookViewParams = progress.getParcelable(NOTIFY_DATA_VIEW_PARAMS);
                int bookSize = progress.getInt(NOTIFY_DATA_SIZE);
                m_listener.onBookFormatEnd(bookInfo, bookViewParams, bookSize);
            }
            break;

            case NOTIFY_ID_LAYOUT_PROGRESS:
            {
                // The Bundle carries the pages as a serializable list; they are copied into a
                // fresh PageArray for the listener.
                ArrayList<Page> pagesList = (ArrayList<Page>)progress.getSerializable(NOTIFY_DATA_PAGES);
                int nextPosition = progress.getInt(NOTIFY_DATA_SIZE);
                PageArray pages = new PageArray();
                pages.addAll(pagesList);
                m_listener.onBookLayoutProgress(pages, nextPosition);
            }
            break;
        }
    }

    @Override
    protected void onPostExecute(Book book)
    {
        super.onPostExecute(book);

        m_listener.onBookLoadEnd(book);
    }
    //endregion

    //region notifiers
    private void notifyFormatError(int a_resId)
    {
        Bundle params = new Bundle();
        params.putInt(NOTIFY_DATA_ID, NOTIFY_ID_FORMAT_ERROR);
        // The message is resolved here so the Bundle holds plain text.
        String errorString = LibraryApplication.getInstance().getString(a_resId);
        params.putString(NOTIFY_DATA_ERROR, errorString);
        publishProgress(params);
    }

    private void notifyFormatEnd(BookInfo a_bookInfo, BookViewParams a_bookViewParams, int a_bookSize)
    {
        Bundle params = new Bundle();
        params.putInt(NOTIFY_DATA_ID, NOTIFY_ID_FORMAT_END);
        params.putParcelable(NOTIFY_DATA_BOOK_INFO, a_bookInfo);
        params.putParcelable(NOTIFY_DATA_VIEW_PARAMS, a_bookViewParams);
        params.putInt(NOTIFY_DATA_SIZE, a_bookSize);
        publishProgress(params);
    }

    private void notifyLayoutProgress(PageArray a_pages, int a_nextPosition)
    {
        Bundle params = new Bundle();
        params.putInt(NOTIFY_DATA_ID, NOTIFY_ID_LAYOUT_PROGRESS);
        // The layout clears and refills its PageArray for each block, so the UI gets a copy.
        PageArray pages = new PageArray();
        pages.addAll(a_pages);
        params.putSerializable(NOTIFY_DATA_PAGES, pages);
        params.putInt(NOTIFY_DATA_SIZE, a_nextPosition);
        publishProgress(params);
    }
    //endregion
    //endregion
    //---------------------------

    //region download
    private void download()
    {
        // Both the end callback and the cancel callback of the download task release the wait
        // below, so the error text they receive is ignored; doInBackground judges success
        // afterwards by checking for the file.
        final BookInfoArray books = new BookInfoArray();
        books.add(m_bookInfo);
        final BooksDownloadTask task = new BooksDownloadTask(new BooksDownloadTask.IBooksDownloadListener()
        {
            @Override
            public void onBookDownloaded(int a_bookNum, BookInfo a_bookInfo)
            {
            }

            @Override
            public void onBooksDownloadBegin()
            {
            }

            @Override
            public void onBooksDownloadEnd(String a_error)
            {
                try
                {
                    notifyDownloaded();
                }
                catch (InterruptedException e)
                {
                }
            }

            @Override
            public void onBooksDownloadCancel(int a_downloaded, String a_error)
            {
                try
                {
                    notifyDownloaded();
                }
                catch (InterruptedException e)
                {
                }
            }
        });
        task.execute(books);

        try
        {
            // Blocks this background thread until a callback sets m_downloaded; an interrupt ends
            // the wait early, and the caller then checks whether the file exists.
            waitDownloaded();
        }
        catch (InterruptedException e)
        {
        }
    }
    //endregion

    //region text

    //region layout
    private void layout(Book a_book)
    {
        final TextMarkArray marks = a_book.getTextMarks();
        final PageArray pages = new PageArray();
        final int pageHeight = m_viewParams.m_height;
        final Spanned text = a_book.getText();
        final int textLength = text.length();
        // Offset of the next mark that forces a page break; line starts never exceed textLength,
        // so textLength + 1 means no marks are left.
        int nextMarkPosition = marks.size()>0 ? marks.get(0).getOffset() : textLength + 1;
        // Bottom y of the last counted line in the current block's layout, used to shift
        // pageBottom into the next block's coordinates.
        int layoutedLast = 0;
        // The y in the current block's layout past which a line no longer fits on the page that
        // starts at pageStart.
        int pageBottom = pageHeight;
        int pageStart = 0;
        int markIndex = 0;

        final StaticLayout topGapBot = WidgetUtils.createStaticLayout("Top\nGap\nBot", m_viewParams.m_textPaint, m_viewParams.m_width, Layout.Alignment.ALIGN_NORMAL, m_viewParams.m_lineSpacingMultiplier, m_viewParams.m_lineSpacingExtra, m_viewParams.m_includeFontPadding);
        final int lineHeight = topGapBot.getLineBottom(1) - topGapBot.getLineTop(1);
        final int topLineGap = topGapBot.getLineBottom(0) - lineHeight;
        final int botLineGap = topGapBot.getLineBottom(2) - topGapBot.getLineTop(2) - lineHeight;

        for (int layoutStart = 0; layoutStart<textLength; )
        {
            // Blocks end just after the first newline at or past the minimum length, so each block
            // starts at a paragraph; with 20000 characters and that newline at 8300 the first
            // block is 0 to 8301, and with no newline left a block runs to the end.
            int layoutEnd = layoutStart + LAYOUT_TEXT_BLOCK_LENGTH;
            if (layoutEnd<textLength)
            {
                for (; layoutEnd<textLength; ++layoutEnd)
                {
                    if (text.charAt(layoutEnd) == '\n')
                    {
                        break;
                    }
                }

                if (layoutEnd<textLength)
                {
                    ++layoutEnd;
                }
            }
            else
            {
                layoutEnd = textLength;
            }

            final StaticLayout layout = WidgetUtils.createStaticLayout(text.subSequence(layoutStart, layoutEnd), m_viewParams.m_textPaint, m_viewParams.m_width, Layout.Alignment.ALIGN_NORMAL, m_viewParams.m_lineSpacingMultiplier, m_viewParams.m_lineSpacingExtra, m_viewParams.m_includeFontPadding);
            pages.clear();
            final int layoutLines = layout.getLineCount();
            final int lastLineNum = layoutLines - 1;
            final int nextToLastLineNum = layoutLines - 2;
            // Shifts the page bottom into this block's coordinates; a pageBottom of 4800 and a
            // previous block ending at 4500 leave 300 pixels, plus the top gap added after the
            // previous block's loop.
            pageBottom -= layoutedLast;
            for (int lineNum = 0; lineNum < layoutLines; ++lineNum)
            {
                if (isCancelled())
                {
                    break;
                }

                final int lineStart = layoutStart + layout.getLineStart(lineNum);
                final int lineEnd = layoutStart + layout.getLineEnd(lineNum);

                // An empty last line, the one after a closing newline, is skipped, so it neither
                // counts toward the height nor starts a page.
                if (lineNum == lastLineNum)
                {
                    final CharSequence chars = text.subSequence(lineStart, lineEnd);
                    if (chars.length() == 0)
                    {
                        continue;
                    }
                    else
                    {
                        layoutedLast = layout.getLineBottom(lineNum);
                    }
                }
                else
                {
                    layoutedLast = layout.getLineBottom(lineNum);
                    // When the block's last line is empty, the counted bottom of the next-to-last
                    // line is reduced by botLineGap.
                    if (lineNum == nextToLastLineNum)
                    {
                        final int lastStart = layout.getLineStart(lastLineNum);
                        final int lastEnd = layout.getLineEnd(lastLineNum);

                        final CharSequence chars = text.subSequence(lastStart, lastEnd);
                        if (chars.length() == 0)
                        {
                            layoutedLast -= botLineGap;
                        }
                    }
                }

                // A line starting exactly at the next mark consumes that mark and, unless it
                // starts the text, closes the current page right before it, whatever room is left.
                if (lineStart == nextMarkPosition)
                {
                    if (++markIndex < marks.size())
                    {
                        nextMarkPosition = marks.get(markIndex).getOffset();
                    }
                    else
                    {
                        nextMarkPosition = textLength + 1;
                    }

                    if (lineStart != 0)
                    {
                        pages.add(new Page(pageStart, lineStart));

                        pageBottom = pageHeight + layout.getLineTop(lineNum);
                        if (lineNum != 0)
                        {
                            pageBottom -= topLineGap;
                        }

                        pageStart = lineStart;

                        continue;
                    }
                }

                // With a page height of 1000, a pageBottom of 3000 and a line spanning 2960 to
                // 3040, the page ends before that line and the new bottom becomes 1000 + 2960
                // minus topLineGap.
                if (layoutedLast > pageBottom)
                {
                    pages.add(new Page(pageStart, lineStart));

                    pageBottom = pageHeight + layout.getLineTop(lineNum);
                    if (lineNum != 0)
                    {
                        pageBottom -= topLineGap;
                    }

                    pageStart = lineStart;
                }
            }

            // The next block's first line is taller by topLineGap, so the page gets that much more
            // room.
            pageBottom += topLineGap;

            // On cancel, this block's pages are dropped rather than added to the book.
            if (isCancelled())
            {
                break;
            }

            // Only the final block closes the last open page at the text end; earlier blocks leave
            // it open to continue into the next block and report the pages they closed.
            if (layoutEnd >= textLength)
            {
                if (pageStart < textLength)
                {
                    pages.add(new Page(pageStart, textLength));
                }
            }
            else
            {
                // Sends the pages closed in this block together with this block's start offset.
                notifyLayoutProgress(pages, layoutStart);
            }

            // Appends this block's closed pages to the book, block by block in text order.
            a_book.addPages(pages);

            layoutStart = layoutEnd;
        }
    }
    //endregion

    //endregion
    //---------------------------

    //region synchronize
    private synchronized void waitDownloaded() throws InterruptedException
    {
        // Called only from the background thread in download; it returns once notifyDownloaded
        // has run on this task object, before or during the wait.
        while (!m_downloaded)
        {
            wait();
        }
    }

    private synchronized void notifyDownloaded() throws InterruptedException
    {
        m_downloaded = true;
        notify();
    }
    //endregion
    //region checkers
    private boolean isXml(Book a_book)
    {
        // Reads only the first line, decoded as cp1251, and reports XML when it contains an XML
        // declaration; an empty file or a read error counts as plain text.
        boolean result = false;

        final FileManager fileManager = FileManager.getInstance();
        final BookInfo bookInfo = a_book.getBookInfo();
        BufferedReader in = null;
        try
        {
            final FileInputStream fis = fileManager.openFileInputStream(bookInfo.fileText);
            in = new BufferedReader(new InputStreamReader(fis, "cp1251"));
            final String line1 = in.readLine();
            if (line1 != null)
            {
                result = line1.contains("<?xml");
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                }
            }
        }

        return result;
    }
    //endregion

    //endregion
    //endregion
}
