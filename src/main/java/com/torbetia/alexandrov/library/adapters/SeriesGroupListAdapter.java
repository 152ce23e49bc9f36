package com.torbetia.alexandrov.library.adapters;

import com.torbetia.alexandrov.library.fragments.book.ListFragment;
import com.torbetia.alexandrov.library.manager.StyleManager;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;

import java.util.LinkedHashMap;
import java.util.Map;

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
    public void setBooks(BookInfoArray books)
    {
        // Формируем группы
        Map<String, Group> groups = new LinkedHashMap<>();
        for (BookInfo book : books)
        {
            addBook(groups, book.series, book);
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
