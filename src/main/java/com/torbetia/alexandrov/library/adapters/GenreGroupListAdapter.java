package com.torbetia.alexandrov.library.adapters;

import com.torbetia.alexandrov.library.fragments.book.ListFragment;
import com.torbetia.alexandrov.library.manager.StyleManager;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.tasks.BookInfoSearchTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Groups the books by genre; a book is in the group of each of its genres, a book without genres
 * in the group with the empty name. While searching by genre only the searched genre is shown.
 */

public class GenreGroupListAdapter extends GroupListAdapter
{
    public GenreGroupListAdapter(ListFragment fragment, ListFragment.IListFragmentActivity listener)
    {
        super(fragment, listener);

        m_typeface = StyleManager.getInstance(fragment.getContext()).getTypeface(StyleManager.FONT_ID_GENRE_TITLE);
    }

    @Override
    protected List<String> getGroupNames(BookInfo book)
    {
        // Null and empty genre lists both put the book in the empty-named group, even while
        // searching by genre, because this returns before the search filter.
        if (book.genres == null || book.genres.isEmpty())
            return Collections.singletonList("");

        List<String> names = new ArrayList<>();
        for (String genre : book.genres)
        {
            // While searching by genre, only a genre that equals the search text exactly
            // (case-sensitive) is kept. A book with no matching genre gets an empty list.
            if (getSearchType() != BookInfoSearchTask.SearchType.Genre || genre.equals(getSearchText()))
                names.add(genre);
        }
        return names;
    }
}
