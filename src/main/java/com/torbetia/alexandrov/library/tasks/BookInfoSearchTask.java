/*
 * Filters a list of books on a background thread by a search text and a search type, then passes
 * the matches to a listener on the UI thread. Cycle, genre and tag searches keep books whose field
 * contains the text as given. Every other type splits the text on commas into author names,
 * matches each one word by word against each book's authors and, unless the type is Author, also
 * matches the words against titles. Each helper appends into one shared result list and skips
 * books already in it, so a book appears once, in the order it was first matched.
 */
package com.torbetia.alexandrov.library.tasks;

import android.os.AsyncTask;

import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class BookInfoSearchTask extends AsyncTask<BookInfoArray, Void, BookInfoArray>
{
    //region enum
    public enum SearchType
    {
        no,
        Text,
        Author,
        Cycle,
        Genre,
        Tag
    }
    //endregion

    //region interface
    public interface IBookInfoSearchListener
    {
        void onBookInfoSearchEnd(BookInfoArray a_books);
    }
    //endregion

    //region members
    private String m_searchText;
    private SearchType m_searchType;

    private IBookInfoSearchListener m_listener;
    //endregion

    //region methods
    //region initialization
    public BookInfoSearchTask(String a_searchText, SearchType a_searchType, IBookInfoSearchListener a_listener)
    {
        m_searchText = a_searchText;
        m_searchType = a_searchType;
        m_listener = a_listener;
    }
    //endregion

    //region core

    //region async task
    //region UI
    @Override
    public void onPreExecute()
    {
        super.onPreExecute();
    }

    @Override
    protected BookInfoArray doInBackground(BookInfoArray... params)
    {
        // The list to search is the first execute argument; the result is always a new list.
        final BookInfoArray allBooks = params[0];
        final BookInfoArray filteredBooks = new BookInfoArray();

        // The no and Text types fall through to the default branch along with Author.
        switch (m_searchType)
        {
            case Cycle:
            {
                searchCycle(allBooks, filteredBooks, m_searchText);
            }
            break;

            case Genre:
            {
                searchGenre(allBooks, filteredBooks, m_searchText);
            }
            break;

            case Tag:
            {
                searchTag(allBooks, filteredBooks, m_searchText);
            }
            break;

            default:
            {
                // For example, "anna, b smith" gives the names "anna" and "b smith"; a book
                // matches the second only if one of its authors contains both "b" and "smith".
                final ArrayList<String> names = splitAuthors(m_searchText);
                for (final String name : names)
                {
                    searchAuthor(allBooks, filteredBooks, name, false);
                }

                if (m_searchType != SearchType.Author)
                {
                    names.clear();

                    // Each word loses what is neither letter (of any alphabet) nor digit at its
                    // ends and is lowercased; a book matches only if its lowercased title contains
                    // every word.
                    final String[] words = m_searchText.split(" ");
                    for (int i = 0; i<words.length; ++i)
                    {
                        names.add(words[i].replaceAll("^[^\\p{L}\\p{N}]+|[^\\p{L}\\p{N}]+$", "").toLowerCase());
                    }

                    for (final BookInfo book : allBooks)
                    {
                        String title = book.title.toLowerCase();

                        int i;
                        for (i = 0; i<names.size(); ++i)
                        {
                            if (!title.contains(names.get(i)))
                            {
                                break;
                            }
                        }

                        // i reaches the word count only when the loop found no missing word in the
                        // title.
                        if (i >= names.size())
                        {
                            if (!filteredBooks.contains(book))
                            {
                                filteredBooks.add(book);
                            }
                        }
                    }
                }
            }
            break;
        }

        return filteredBooks;
    }

    @Override
    protected void onPostExecute(BookInfoArray books)
    {
        super.onPostExecute(books);

        // A null listener just drops the result.
        if (m_listener != null)
        {
            m_listener.onBookInfoSearchEnd(books);
        }
    }
    //endregion

    //endregion
    //---------------------------

    //region search
    private ArrayList<String> splitAuthors(String a_text)
    {
        // Trims and lowercases each comma-separated part; it serves both the search text and each
        // book's authors field, so both sides are compared in lower case.
        final ArrayList<String> names = new ArrayList<>();

        final String[] authors = a_text.split(",");
        for (final String author : authors)
        {
            names.add(author.trim().toLowerCase());
        }

        return names;
    }

    private void searchAuthor(BookInfoArray a_allBooks, BookInfoArray a_filteredBooks, String a_text, boolean a_searchCoauthors)
    {
        final HashSet<String> coauthors = new HashSet<>();

        // The words are split on single spaces and not lowercased here; the shown callers pass
        // names already lowercased by splitAuthors.
        final String[] names = a_text.split(" ");
        for (final BookInfo book : a_allBooks)
        {
            final List<String> authors = splitAuthors(book.authors);
            for (final String author : authors)
            {
                int i;
                for (i = 0; i<names.length; ++i)
                {
                    if (!author.contains(names[i]))
                    {
                        break;
                    }
                }

                // An author counts only if it contains every word; the first matching author ends
                // the scan of that book.
                if (i >= names.length)
                {
                    if (!a_filteredBooks.contains(book))
                    {
                        a_filteredBooks.add(book);
                    }

                    if (a_searchCoauthors)
                    {
                        // The removal from the list being iterated is followed at once by the
                        // break, so the iterator is never advanced after the change.
                        authors.remove(author);
                        coauthors.addAll(authors);
                    }

                    break;
                }
            }
        }

        // Coauthor searches run with expansion turned off, so the recursion goes only one level
        // deep.
        if (a_searchCoauthors)
        {
            for (final String coauthor : coauthors)
            {
                searchAuthor(a_allBooks, a_filteredBooks, coauthor, false);
            }
        }
    }

    private void searchCycle(BookInfoArray a_allBooks, BookInfoArray a_filteredBooks, String a_text)
    {
        for (final BookInfo book : a_allBooks)
        {
            // Matches when the book's cycle contains the search text exactly as given, without
            // lowercasing; the genre and tag searches below work the same way but skip books with
            // no genres or tags.
            if (book.cycle.contains(a_text))
            {
                if (!a_filteredBooks.contains(book))
                {
                    a_filteredBooks.add(book);
                }
            }
        }
    }

    private void searchGenre(BookInfoArray a_allBooks, BookInfoArray a_filteredBooks, String a_text)
    {
        for (final BookInfo book : a_allBooks)
        {
            if (book.genres != null)
            {
                if (book.genres.contains(a_text))
                {
                    if (!a_filteredBooks.contains(book))
                    {
                        a_filteredBooks.add(book);
                    }
                }
            }
        }
    }

    private void searchTag(BookInfoArray a_allBooks, BookInfoArray a_filteredBooks, String a_text)
    {
        for (final BookInfo book : a_allBooks)
        {
            if (book.tags != null)
            {
                if (book.tags.contains(a_text))
                {
                    if (!a_filteredBooks.contains(book))
                    {
                        a_filteredBooks.add(book);
                    }
                }
            }
        }
    }
    //endregion

    //endregion
}
