package com.torbetia.alexandrov.library.adapters;

import com.torbetia.alexandrov.library.fragments.book.ListFragment;
import com.torbetia.alexandrov.library.manager.StyleManager;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.tasks.BookInfoSearchTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups the books by author; a book with several comma-separated authors is in the group of
 * each. While searching by author only the groups of the searched authors are shown.
 */

public class AuthorGroupListAdapter extends GroupListAdapter
{
    public AuthorGroupListAdapter(ListFragment fragment, ListFragment.IListFragmentActivity listener)
    {
        super(fragment, listener);

        m_typeface = StyleManager.getInstance(fragment.getContext()).getTypeface(StyleManager.FONT_ID_AUTHOR_TITLE);
    }

    @Override
    protected List<String> getGroupNames(BookInfo book)
    {
        List<String> names = new ArrayList<>();
        // The authors are split on commas and trimmed, so "A, B" puts the book in group "A" and in
        // group "B".
        for (String author : book.authors.split(","))
        {
            author = author.trim();
            // With an author search, a book whose authors all fail to match gets no group.
            if (isSearchedAuthor(author))
                names.add(author);
        }
        return names;
    }

    // Автор подходит под поиск по автору: содержит все слова одного из искомых имен
    private boolean isSearchedAuthor(String author)
    {
        // Any other search type keeps every author of the book.
        if (getSearchType() != BookInfoSearchTask.SearchType.Author)
            return true;

        String name = author.toLowerCase();
        for (String searched : getSearchText().split(","))
        {
            boolean found = true;
            // Matching is case-insensitive and ignores order: "x y" matches any author containing
            // both "x" and "y". A double space yields an empty word, which every name contains.
            for (String word : searched.trim().toLowerCase().split(" "))
                found = found && name.contains(word);
            if (found)
                return true;
        }
        return false;
    }
}
