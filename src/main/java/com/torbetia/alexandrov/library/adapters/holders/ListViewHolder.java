package com.torbetia.alexandrov.library.adapters.holders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.torbetia.alexandrov.library.model.data.BookInfo;

/**
 * Holder of a ListAdapter; refreshBook updates the shown book when it changed elsewhere.
 */
public abstract class ListViewHolder extends RecyclerView.ViewHolder {
    public ListViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Called for every bound holder whenever any book changes, so an implementation gets books it
     * does not show and must leave those alone.
     */
    public abstract void refreshBook(BookInfo bookInfo);
}
