package com.torbetia.alexandrov.library.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.holders.ListViewHolder;
import com.torbetia.alexandrov.library.adapters.holders.book.BookViewFlags;
import com.torbetia.alexandrov.library.adapters.holders.book.BookViewHolder;
import com.torbetia.alexandrov.library.manager.StyleManager;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;

/**
 * Книги в виде ячеек с обложками. The flags of the first book decide whether the cells show the
 * authors and the cycle, which picks one of the four cell layouts.
 */

public class BookListAdapter extends ListAdapter<BookViewHolder>
{
    /**
     * fillViewFlags gets a fresh flags object and returns the flags to use for the cells.
     */
    public interface IBookListAdapterListener
    {
        BookViewFlags fillViewFlags(BookInfo bookInfo, BookViewFlags flags);

        void onBookSelected(BookInfo bookInfo);

        void onBookMenuOpen(View anchorView, BookInfo bookInfo);
    }

    // Шрифты ячеек
    public Typeface m_typefaceTitle;
    public Typeface m_typefaceText;

    // Размеры ячейки; -1 - размер из разметки
    protected int m_itemWidth;
    protected int m_itemHeight;

    // Показывать авторов и цикл
    protected boolean m_showAuthors = false;
    protected boolean m_showCycle = false;

    private IBookListAdapterListener m_listener;

    public BookListAdapter(Context context, IBookListAdapterListener listener, int itemWidth, int itemHeight)
    {
        super(context);

        m_listener = listener;
        m_itemWidth = itemWidth;
        m_itemHeight = itemHeight;

        StyleManager styleManager = StyleManager.getInstance(context);
        m_typefaceTitle = styleManager.getTypeface(StyleManager.FONT_ID_BOOK_TITLE);
        m_typefaceText = styleManager.getTypeface(StyleManager.FONT_ID_BOOK_AUTHOR);
    }

    @Override
    public int getItemCount()
    {
        return m_books.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        // Bit 1 is authors and bit 2 is cycle, giving types 0 to 3. The type is the same for every
        // position.
        return (m_showAuthors ? 1 : 0) + (m_showCycle ? 2 : 0);
    }

    @Override
    public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        int layout;
        switch (viewType)
        {
            // 1 is authors only, 2 is cycle only, 3 is both, and 0 is neither.
            case 1:
                layout = R.layout.item_book_a;
                break;
            case 2:
                layout = R.layout.item_book_s;
                break;
            case 3:
                layout = R.layout.item_book_as;
                break;
            default:
                layout = R.layout.item_book;
                break;
        }
        View v = LayoutInflater.from(m_context).inflate(layout, parent, false);
        return new BookViewHolder(v, this);
    }

    @Override
    public void onBindViewHolder(BookViewHolder holder, int position)
    {
        super.onBindViewHolder(holder, position);
        bindViewHolder(position, holder);
    }

    @Override
    void bindViewHolder(int position, ListViewHolder viewHolder)
    {
        ((BookViewHolder)viewHolder).setContent(m_context, m_books.get(position), m_itemWidth, m_itemHeight);
    }

    @Override
    protected boolean calculate(View recyclerView, int left, int top, int right, int bottom)
    {
        // Размеры ячеек заданы при создании
        return false;
    }

    @Override
    public void setBooks(BookInfoArray books)
    {
        // An empty list keeps the flags of the previous books.
        if (!books.isEmpty())
        {
            // Only the first book's flags decide the layout for every cell.
            BookViewFlags flags = fillViewFlags(books.get(0), new BookViewFlags());
            m_showAuthors = flags.is(BookViewFlags.F.ShowAuthors);
            m_showCycle = flags.is(BookViewFlags.F.ShowCycle);
        }

        super.setBooks(books);
    }

    public void onBookSelected(BookInfo bookInfo)
    {
        m_listener.onBookSelected(bookInfo);
    }

    public void onBookMenuOpen(View anchorView, BookInfo bookInfo)
    {
        m_listener.onBookMenuOpen(anchorView, bookInfo);
    }

    public BookViewFlags fillViewFlags(BookInfo bookInfo, BookViewFlags flags)
    {
        return m_listener.fillViewFlags(bookInfo, flags);
    }
}
