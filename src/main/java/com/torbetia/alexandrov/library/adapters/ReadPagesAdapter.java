/*
 * Pages through a book with a FragmentStatePagerAdapter, creating a PageFragment for each position
 * and offering one position more than the book's page count. Page fragment states are not saved.
 * refresh swaps the book and decides whether existing pages are recreated.
 */
package com.torbetia.alexandrov.library.adapters;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.torbetia.alexandrov.library.fragments.read.PageFragment;
import com.torbetia.alexandrov.library.model.Book;

public class ReadPagesAdapter extends FragmentStatePagerAdapter
{
    private Book m_book;
    private boolean m_refreshPages = true;

    public ReadPagesAdapter(FragmentManager fm, Book book)
    {
        super(fm);

        m_book = book;
    }

    @Override
    public int getCount()
    {
        return m_book.getPagesCount() + 1;
    }

    @Override
    public Fragment getItem(int position)
    {
        return PageFragment.newInstance(position);
    }

    @Override
    public Parcelable saveState()
    {
        // Не сохраняем состояния фрагментов страниц
        Bundle bundle = (Bundle)super.saveState();
        if (bundle != null)
            bundle.remove("states");
        return bundle;
    }

    @Override
    public int getItemPosition(Object object)
    {
        // POSITION_NONE makes the pager recreate every page on notifyDataSetChanged. The flag
        // keeps its value until the next refresh.
        return m_refreshPages ? POSITION_NONE : POSITION_UNCHANGED;
    }

    // Устанавливаем книгу и обновляем страницы
    public void refresh(Book book, boolean refreshPages)
    {
        m_book = book;
        m_refreshPages = refreshPages;
        notifyDataSetChanged();
    }
}
