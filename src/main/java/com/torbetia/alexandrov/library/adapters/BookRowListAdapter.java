/*
 * Shows a book list as a grid. The book array is cut into rows of m_itemsInRow books, and after
 * every five book rows one slot is kept for an ad object, so positions run row, row, row, row,
 * row, ad, and so on. calculate must run before anything is shown, because it sets the row width
 * and the books per row. setBooks rebuilds the rows and resizes the ad slots. The sort methods
 * reorder the stored books and rebuild the rows. setAd and removeAd fill or empty one slot and
 * redraw only that position.
 */
package com.torbetia.alexandrov.library.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.holders.ListViewHolder;
import com.torbetia.alexandrov.library.adapters.holders.book.BookRowListViewHolder;
import com.torbetia.alexandrov.library.fragments.book.ListFragment;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;

import java.util.ArrayList;

/**
 * Вид для списка книг в виде нескольких столбцов
 */

public class BookRowListAdapter extends ListAdapter<BookRowListViewHolder>
{
    // Книги в виде строк
    private final ArrayList<BookInfoArray> m_bookRows = new ArrayList<>();

    // Книги в виде списка
    private BookInfoArray m_books;

    // Объекты рекламы. Количество объектов равно количеству строк с книгами,
    // деленному на 5 (количество строк между блоками рекламы)
    private final ArrayList<Object> m_ads = new ArrayList<>();

    // Ширина строки с книгами (с учетом разделителей)
    private int m_rowWidth = -1;

    // Количество книг в одной строке
    private int m_itemsInRow = 2;

    ListFragment m_fragment;
    ListFragment.IListFragmentActivity m_listener;

    public BookRowListAdapter(ListFragment fragment, ListFragment.IListFragmentActivity listener)
    {
        super(fragment.getContext());

        m_fragment = fragment;
        m_listener = listener;
    }

    @Override
    public int getItemCount()
    {
        // A negative m_rowWidth means calculate has not run yet, so the list stays empty.
        // Otherwise the count is book rows plus ad slots: 12 rows and 2 slots give 14 items.
        return m_rowWidth >= 0 ? m_bookRows.size() + m_ads.size() : 0;
    }

    @Override
    public BookRowListViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(m_context).inflate(R.layout.item_book_row, parent, false);
        // Each holder gets the row width and books per row that are current when it is created.
        return new BookRowListViewHolder(v, m_fragment, m_listener, m_rowWidth, m_itemsInRow);
    }

    @Override
    public void onBindViewHolder(BookRowListViewHolder holder, int position)
    {
        super.onBindViewHolder(holder, position);
        bindViewHolder(position, holder);
    }

    /**
     * Maps a position to an ad slot or a book row. Ads sit at positions 6i+5 (5, 11, 17, ...), the
     * same formula setAd and removeAd use to redraw.
     */
    @Override
    void bindViewHolder(int position, ListViewHolder viewHolder)
    {
        // Индекс последнего блока рекламы, находящегося не дальше текущей позиции
        int index = -1;
        if (!m_ads.isEmpty())
        {
            boolean applicable = false;
            // Steps through blocks of six positions, so index ends as the number of ad positions
            // at or before this position, minus one. Position 11 passes at i=0 and i=6, giving
            // index 1. Position 4 passes none, so index stays -1.
            for (int i = 0; i <= position; i += 6)
            {
                if (i + 5 <= position)
                {
                    applicable = true;
                    index++;
                }
                else
                {
                    break;
                }
            }

            if (applicable)
            {
                // Checks that the position is exactly an ad slot. For 11 with index 1, (11-1)/5 is
                // 2 and (11-1)%5 is 0, so ad 1 is bound. For 12 the remainder is 1, so it falls
                // through to a book row.
                applicable = (index + 1 == (position - index) / 5);
                applicable = applicable && ((position - index) % 5 == 0);
            }

            if (applicable)
            {
                ((BookRowListViewHolder)viewHolder).setAd(m_ads.get(index));
                return;
            }
        }

        // Устанавливаем данные на ViewHolder
        int row = position - (index + 1);
        // Subtracting the ads before this position gives the row, so position 12 with index 1 maps
        // to row 10.
        if (row < m_bookRows.size())
        {
            ((BookRowListViewHolder)viewHolder).setBookRow(m_bookRows.get(row));
        }
    }

    @Override
    protected boolean calculate(View recyclerView, int left, int top, int right, int bottom)
    {
        // Получаем ширину строки с книгами
        m_rowWidth = right - left - recyclerView.getPaddingLeft() - recyclerView.getPaddingRight();

        // Получаем количество книг в строке
        calculateItemsInRow();

        return true;
    }

    @Override
    public void setBooks(BookInfoArray books)
    {
        m_books = books;

        // Формируем массив строк с книгами
        splitIntoRows();

        // Корректируем массив для рекламы
        if (LibraryApplication.getChannelAdManager().isActive())
        {
            // One slot per five full rows, so 12 rows give 2 slots. Existing entries at the front
            // are kept, new slots start as null, and extra slots are trimmed from the end.
            int neededSize = m_bookRows.size() / 5;
            while (m_ads.size() < neededSize)
                m_ads.add(null);
            while (m_ads.size() > neededSize)
                m_ads.remove(m_ads.size() - 1);
        }
        else
        {
            m_ads.clear();
        }

        super.setBooks(books);
    }

    /**
     * Fills only the first empty slot and redraws its position. When no slot is empty, the ad is
     * dropped.
     */
    public void setAd(Object ad)
    {
        for (int i = 0; i < m_ads.size(); i++)
            if (m_ads.get(i) == null)
            {
                m_ads.set(i, ad);
                notifyItemChanged(5 * (i + 1) + i);
                break;
            }
    }

    /**
     * Matches by reference and empties only the first slot that holds this object.
     */
    public void removeAd(Object ad)
    {
        for (int i = 0; i < m_ads.size(); i++)
            if (m_ads.get(i) == ad)
            {
                m_ads.set(i, null);
                notifyItemChanged(5 * (i + 1) + i);
                break;
            }
    }

    public boolean isNativeAdExpected()
    {
        for (Object a : m_ads)
            if (a == null)
                return true;
        return false;
    }

    /**
     * m_books is null until setBooks has run. Rows are rebuilt because m_bookRows keeps the old
     * order in separate arrays.
     */
    public void sortByDate(boolean ascending)
    {
        m_books.sortByDate(ascending);

        // Формируем массив строк с книгами
        splitIntoRows();

        notifyDataSetChanged();
    }

    public void sortByTitle(boolean ascending)
    {
        m_books.sortByTitle(ascending);

        // Формируем массив строк с книгами
        splitIntoRows();

        notifyDataSetChanged();
    }

    public void sortByDownloading(boolean ascending)
    {
        m_books.sortByDownloading(ascending);

        // Формируем массив строк с книгами
        splitIntoRows();

        notifyDataSetChanged();
    }

    public void sortByOpening(boolean ascending)
    {
        m_books.sortByOpening(ascending);

        // Формируем массив строк с книгами
        splitIntoRows();

        notifyDataSetChanged();
    }

    /**
     * The last row may be shorter: 7 books at 3 per row give rows of 3, 3 and 1. An empty array
     * gives no rows.
     */
    private void splitIntoRows()
    {
        m_bookRows.clear();
        for (int i = 0; i < m_books.size(); i += m_itemsInRow)
        {
            BookInfoArray row = new BookInfoArray();
            for (int j = 0; j < m_itemsInRow; j++)
            {
                if (i + j >= m_books.size())
                {
                    break;
                }
                row.add(m_books.get(i + j));
            }
            m_bookRows.add(row);
        }
    }

    private void calculateItemsInRow()
    {
        int width = m_fragment.getContext().getResources().getDimensionPixelSize(R.dimen.itemBookWidth);
        int divWidth = m_fragment.getContext().getResources().getDimensionPixelSize(R.dimen.listDividerBooksInRow);
        // Integer division by one book plus one divider, so a 1000 px row with 300 px books and 20
        // px dividers holds 3. Smaller results are raised to 2.
        m_itemsInRow = m_rowWidth / (width + divWidth);
        if (m_itemsInRow < 2)
            m_itemsInRow = 2;
    }
}
