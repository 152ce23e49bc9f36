/*
 * Sizes book preview items from dimension resources and shrinks them when the list is too narrow
 * for 2.2 items. Nothing is shown until calculate has set a non-negative item width.
 */
package com.torbetia.alexandrov.library.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import com.torbetia.alexandrov.library.R;

/**
 * Адаптер для списка превью книг
 */

public class PreviewBookListAdapter extends BookListAdapter
{
    // Конструктор
    public PreviewBookListAdapter(Context context, IBookListAdapterListener listener)
    {
        super(context, listener, -1, -1);
    }

    @Override
    public int getItemCount()
    {
        return m_itemWidth >= 0 ? m_books.size() : 0;
    }

    @Override
    protected boolean calculate(View recyclerView, int left, int top, int right, int bottom)
    {
        // Получаем размеры элементов списка
        Resources resources = m_context.getResources();
        m_itemWidth = resources.getDimensionPixelSize(R.dimen.itemBookWidth);
        // One of four height dimensions is picked from the m_showAuthors and m_showCycle flags.
        if (m_showAuthors)
        {
            if (m_showCycle)
                m_itemHeight = resources.getDimensionPixelSize(R.dimen.itemBookHeight_as);
            else
                m_itemHeight = resources.getDimensionPixelSize(R.dimen.itemBookHeight_a);
        }
        else
        {
            if (m_showCycle)
                m_itemHeight = resources.getDimensionPixelSize(R.dimen.itemBookHeight_s);
            else
                m_itemHeight = resources.getDimensionPixelSize(R.dimen.itemBookHeight);
        }

        // Корректируем размеры элементов в зависимости от ширины списка
        int width = right - left - recyclerView.getPaddingLeft() - recyclerView.getPaddingRight();
        // Width is scaled first and height keeps the ratio, so height must use the old width. For
        // example, 300 x 450 items in a 600 px list: 660 > 600, so w = 273 and height = 273 * 450
        // / 300 = 409.
        if (Math.round(m_itemWidth * 2.2f) > width)
        {
            int w = Math.round(width / 2.2f);
            m_itemHeight = w * m_itemHeight / m_itemWidth;
            m_itemWidth = w;
        }

        return true;
    }
}
