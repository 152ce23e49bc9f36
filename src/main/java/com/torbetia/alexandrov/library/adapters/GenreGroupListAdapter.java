package com.torbetia.alexandrov.library.adapters;

import com.torbetia.alexandrov.library.fragments.book.ListFragment;
import com.torbetia.alexandrov.library.manager.StyleManager;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;
import com.torbetia.alexandrov.library.tasks.BookInfoSearchTask;

import java.util.LinkedHashMap;
import java.util.Map;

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
    public void setBooks(BookInfoArray books)
    {
        // Формируем группы
        Map<String, Group> groups = new LinkedHashMap<>();
        for (BookInfo book : books)
        {
            if (book.genres == null || book.genres.isEmpty())
            {
                addBook(groups, "", book);
                continue;
            }
            for (String genre : book.genres)
            {
                if (getSearchType() != BookInfoSearchTask.SearchType.Genre || genre.equals(getSearchText()))
                    addBook(groups, genre, book);
            }
        }
        m_groups.clear();
        m_groups.addAll(groups.values());

        super.setBooks(books);
    }

    // Добавляем книгу в группу с заданным названием
    private void addBook(Map<String, Group> groups, String name, BookInfo book)
    {
        Group group = groups.get(name);
        if (group == null)
        {
            group = new Group(name);
            groups.put(name, group);
        }
        group.books.add(book);
    }
}
