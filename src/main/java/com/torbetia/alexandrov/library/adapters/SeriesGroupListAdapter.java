package com.torbetia.alexandrov.library.adapters;

import com.torbetia.alexandrov.library.fragments.book.ListFragment;
import com.torbetia.alexandrov.library.manager.StyleManager;
import com.torbetia.alexandrov.library.model.data.BookInfo;

import java.util.Collections;
import java.util.List;

/**
 * Groups the books by series; books without a series share the group with the empty name.
 */

public class SeriesGroupListAdapter extends GroupListAdapter
{
    public SeriesGroupListAdapter(ListFragment fragment, ListFragment.IListFragmentActivity listener)
    {
        super(fragment, listener);

        m_typeface = StyleManager.getInstance(fragment.getContext()).getTypeface(StyleManager.FONT_ID_SERIES_TITLE);
    }

    @Override
    protected List<String> getGroupNames(BookInfo book)
    {
        // Always exactly one group per book, named by the series field as it stands.
        return Collections.singletonList(book.series);
    }
}
