package com.torbetia.alexandrov.library.adapters;

import com.torbetia.alexandrov.library.fragments.book.ListFragment;
import com.torbetia.alexandrov.library.manager.StyleManager;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;
import com.torbetia.alexandrov.library.tasks.BookInfoSearchTask;

import java.util.LinkedHashMap;
import java.util.Map;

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
    public void setBooks(BookInfoArray books)
    {
        // Формируем группы
        Map<String, Group> groups = new LinkedHashMap<>();
        for (BookInfo book : books)
        {
            for (String author : book.authors.split(","))
            {
                author = author.trim();
                if (isSearchedAuthor(author))
                    addBook(groups, author, book);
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

    // Автор подходит под поиск по автору: содержит все слова одного из искомых имен
    private boolean isSearchedAuthor(String author)
    {
        if (getSearchType() != BookInfoSearchTask.SearchType.Author)
            return true;

        String name = author.toLowerCase();
        for (String searched : getSearchText().split(","))
        {
            boolean found = true;
            for (String word : searched.trim().toLowerCase().split(" "))
                found = found && name.contains(word);
            if (found)
                return true;
        }
        return false;
    }
}
