/*
 * Lays out the same sized horizontal book row as a list view holder, but its cell can show either
 * that row or a native ad. The constructor computes cell width and spacing, builds the adapter
 * with callbacks that forward to the activity listener, then attaches it to the row's
 * RecyclerView. It also looks up the ad views once. setBookRow and setAd switch the holder between
 * the two modes. refreshBook passes single-book updates down to the row adapter.
 */
package com.torbetia.alexandrov.library.adapters.holders.book;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.BookListAdapter;
import com.torbetia.alexandrov.library.adapters.holders.ListViewHolder;
import com.torbetia.alexandrov.library.fragments.book.ListFragment;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;
import com.torbetia.alexandrov.library.utils.AdUtils;

public class BookRowListViewHolder extends ListViewHolder {
    public BookListAdapter m_adapter;
    RecyclerView rvBookRow;
    LinearLayout llAd;
    TextView llAdLabel;
    FrameLayout llAdFrame;

    /**
     * Final because the item decoration reads both values on every layout pass.
     */
    private final int m_colHalfSpacing;
    private final int m_rowSpacing;

    public BookRowListViewHolder(View itemView, final ListFragment fragment, final ListFragment.IListFragmentActivity listener, int width, int itemsCount) {
        super(itemView);
        final Context context = fragment.getContext();

        int itemWidth = calculateItemWidth(context, width, itemsCount);
        // Same split as the width calculation: for example, width 1000, 4 items of 200 gives 25 px
        // on each side. itemsCount must be positive.
        m_colHalfSpacing = (width-(itemWidth*itemsCount)) / itemsCount / 2;
        m_rowSpacing = context.getResources().getDimensionPixelSize(R.dimen.listDividerBookRowsInList);
        // The -1 argument is passed unchanged.
        m_adapter = new BookListAdapter(context, new BookListAdapter.IBookListAdapterListener() {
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
        }, itemWidth, -1);


        rvBookRow = (RecyclerView) itemView.findViewById(R.id.rv_book_row);
        rvBookRow.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // Every cell gets equal side gaps plus the row spacing below it.
        rvBookRow.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.left = m_colHalfSpacing;
                outRect.right = m_colHalfSpacing;
                outRect.bottom = m_rowSpacing;
            }
        });
        rvBookRow.setAdapter(m_adapter);
        // These ad views are cached so setAd can fill or clear them without repeated lookups.
        llAd = (LinearLayout) itemView.findViewById(R.id.ll_ad);
        llAdLabel = (TextView) itemView.findViewById(R.id.ll_ad_label);
        llAdFrame = (FrameLayout) itemView.findViewById(R.id.ll_ad_frame);
    }

    @Override
    public void refreshBook(BookInfo bookInfo) {
        m_adapter.refreshBook(bookInfo);
    }

    /**
     * Hiding the ad frame matters when a recycled holder last showed an ad. Without it, the ad
     * would stay visible beside the books.
     */
    public void setBookRow(BookInfoArray bookInfoArray) {
        rvBookRow.setVisibility(View.VISIBLE);
        llAdFrame.setVisibility(View.GONE);
        m_adapter.setBooks(bookInfoArray);
    }

    /**
     * Hides the book row; the ad frame is shown only for a non-null ad, and a null ad (a destroyed
     * one) clears the old ad from the frame.
     */
    public void setAd(Object nativeAd) {
        rvBookRow.setVisibility(View.GONE);
        if (nativeAd != null) {
            llAdFrame.setVisibility(View.VISIBLE);
            AdUtils.showNativeAd(itemView.getContext(), llAd, llAdLabel, nativeAd);
        } else {
            // In this branch the frame's visibility is not changed, only its ad content.
            AdUtils.hideNativeAd(llAd, llAdLabel);
        }
    }

    /**
     * Keeps the default book width when it fits. Otherwise it takes an equal share minus the
     * minimum divider. For example, 700 px for 4 items with a 10 px divider gives 175 - 10 = 165.
     */
    private int calculateItemWidth(Context context, int availableWidth, int itemsCount) {
        // Check if book width is no less minimum
        int itemWidth = context.getResources().getDimensionPixelSize(R.dimen.itemBookWidth);
        if (itemWidth * itemsCount > availableWidth)
            itemWidth = availableWidth / itemsCount -
                    context.getResources().getDimensionPixelSize(R.dimen.listDividerBooksInRowMin);
        return itemWidth;
    }
}
