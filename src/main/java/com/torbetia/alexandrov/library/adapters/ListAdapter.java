package com.torbetia.alexandrov.library.adapters;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.torbetia.alexandrov.library.adapters.holders.ListViewHolder;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;

import java.util.HashSet;
import java.util.Set;

/**
 * Base of the book adapters. It keeps the holders in use for refreshBook and asks calculate for
 * the cell sizes whenever the list gets a new width.
 */

public abstract class ListAdapter<VH extends ListViewHolder> extends RecyclerView.Adapter<VH>
{
    protected Context m_context;

    // Книги списка
    protected BookInfoArray m_books = new BookInfoArray();

    // ViewHolder'ы, показывающие данные
    private final Set<VH> m_holders = new HashSet<>();

    // Ширина списка при последнем расчете
    private int m_width = -1;

    /**
     * Recalculates the cell sizes when the list's width changes and rebinds the rows if they
     * changed.
     */
    private final View.OnLayoutChangeListener m_layoutChangeListener = new View.OnLayoutChangeListener()
    {
        @Override
        public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom)
        {
            // Only a change of width counts; height changes and moves of the list are ignored.
            if (right - left == m_width)
                return;
            m_width = right - left;

            // The new sizes are applied after the layout pass, not inside it
            v.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Rebinds every row with the same books only when calculate reports that the
                    // sizes changed.
                    if (calculate(v, left, top, right, bottom))
                        setBooks(m_books);
                }
            });
        }
    };

    protected ListAdapter(Context context)
    {
        m_context = context;
    }

    @Override
    public void onBindViewHolder(VH holder, int position)
    {
        // A holder is added on every bind but kept once by the set, and it leaves only when
        // recycled.
        m_holders.add(holder);
    }

    @Override
    public void onViewRecycled(VH holder)
    {
        m_holders.remove(holder);
        super.onViewRecycled(holder);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        super.onAttachedToRecyclerView(recyclerView);
        // Reset so that the first layout after attaching always recalculates, even at the previous
        // width.
        m_width = -1;
        recyclerView.addOnLayoutChangeListener(m_layoutChangeListener);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView)
    {
        // After detaching, the list no longer drives calculate.
        recyclerView.removeOnLayoutChangeListener(m_layoutChangeListener);
        super.onDetachedFromRecyclerView(recyclerView);
    }

    // Устанавливаем данные на ViewHolder
    abstract void bindViewHolder(int position, ListViewHolder viewHolder);

    // Рассчитываем размеры элементов по размерам списка; true - размеры изменились
    protected abstract boolean calculate(View recyclerView, int left, int top, int right, int bottom);

    // Устанавливаем книги в адаптер
    public void setBooks(BookInfoArray books)
    {
        m_books = books;
        notifyDataSetChanged();
    }

    // Обновляем информацию о книге
    public void refreshBook(BookInfo bookInfo)
    {
        // Every bound holder gets the book, whether or not it shows it.
        for (VH holder : m_holders)
            holder.refreshBook(bookInfo);
    }
}
