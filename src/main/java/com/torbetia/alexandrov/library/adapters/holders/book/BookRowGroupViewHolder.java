/*
 * Builds a horizontal row of book cells inside an existing item view. Each cell is sized so that
 * the requested count fits the given width, and the leftover width is split into equal gaps on
 * both sides of every cell. A BookListAdapter forwards its callbacks to the fragment's activity
 * listener. The constructor must run before setContent, which hands the row's books to that
 * adapter.
 */
package com.torbetia.alexandrov.library.adapters.holders.book;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.BookListAdapter;
import com.torbetia.alexandrov.library.fragments.book.ListFragment;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;

public class BookRowGroupViewHolder {
    public BookListAdapter m_adapter;
    private int m_colHalfSpacing;
    private int m_rowSpacing;

    public BookRowGroupViewHolder(View itemView, final ListFragment fragment, final ListFragment.IListFragmentActivity listener, int width, int itemsCount) {
        final Context context = fragment.getContext();

        int itemWidth = calculateItemWidth(context, width, itemsCount);
        // Leftover width is shared per cell and halved for each side. For example, width 1000, 4
        // items of 200 gives (1000-800)/4/2 = 25 px left and right, so each cell takes 250.
        // Integer division drops the remainder, and itemsCount must be positive.
        m_colHalfSpacing = (width-(itemWidth*itemsCount)) / itemsCount / 2;
        m_rowSpacing = context.getResources().getDimensionPixelSize(R.dimen.listDividerBookRowsInList);

        RecyclerView rvBookRow = (RecyclerView) itemView.findViewById(R.id.rv_book_row);
        rvBookRow.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // The same offsets apply to every child. The bottom offset separates this row from the
        // next one.
        rvBookRow.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.left = m_colHalfSpacing;
                outRect.right = m_colHalfSpacing;
                outRect.bottom = m_rowSpacing;
            }
        });
        // The adapter is stored while being attached, so setContent can reach it later.
        rvBookRow.setAdapter(m_adapter = new BookListAdapter(context, new BookListAdapter.IBookListAdapterListener() {
            @Override
            public BookViewFlags fillViewFlags(BookInfo bookInfo, BookViewFlags flags) {
                return listener.fillViewFlags(fragment, bookInfo, flags);
            }

            @Override
            public void onBookSelected(BookInfo bookInfo) {
                listener.onBookSelected(bookInfo);
            }

            @Override
            public void onBookMenuOpen(View anchorView, BookInfo bookInfo) {
                listener.onBookMenuOpen(anchorView, bookInfo);
            }
        }, itemWidth, -1));

    }

    public void setContent(BookInfoArray bookInfoArray) {
        m_adapter.setBooks(bookInfoArray);
    }

    private int calculateItemWidth(Context context, int availableWidth, int itemsCount) {
        // Check if book width is no less minimum
        int itemWidth = context.getResources().getDimensionPixelSize(R.dimen.itemBookWidth);
        // The width is only shrunk when the default cells overflow. For example, default 200, 4
        // items and 700 available gives 700/4 = 175 minus the minimum divider (if 10, then 165),
        // leaving (700-660)/4/2 = 5 px per side.
        if (itemWidth * itemsCount > availableWidth)
            itemWidth = availableWidth / itemsCount -
                    context.getResources().getDimensionPixelSize(R.dimen.listDividerBooksInRowMin);
        return itemWidth;
    }
}
