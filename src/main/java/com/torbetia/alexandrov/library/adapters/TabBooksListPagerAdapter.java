package com.torbetia.alexandrov.library.adapters;

import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.torbetia.alexandrov.library.callback.LastOpenedBookCallback;
import com.torbetia.alexandrov.library.fragments.book.AuthorGroupListFragment;
import com.torbetia.alexandrov.library.fragments.book.CycleGroupListFragment;
import com.torbetia.alexandrov.library.fragments.book.GenreGroupListFragment;
import com.torbetia.alexandrov.library.fragments.book.ListFragment;
import com.torbetia.alexandrov.library.fragments.book.SeriesGroupListFragment;

import java.util.Arrays;

/**
 * Tabs of book lists. The fragment number is its tab position; a tab whose fragment type changes
 * gets a new fragment of the new type.
 */

public class TabBooksListPagerAdapter extends FragmentStatePagerAdapter
{
    private ListFragment.FragmentType[] m_fragmentTypes;
    private final ListFragment[] m_fragments;
    private final LastOpenedBookCallback m_callback;

    public TabBooksListPagerAdapter(FragmentManager fm, int fragmentCount, LastOpenedBookCallback callback)
    {
        super(fm);

        // The length is fixed here, and m_fragments is sized to match. Later type arrays are
        // expected to keep it.
        m_fragmentTypes = new ListFragment.FragmentType[fragmentCount];
        // Every tab starts as a plain book list until setFragmentTypes says otherwise.
        Arrays.fill(m_fragmentTypes, ListFragment.FragmentType.Book);
        m_fragments = new ListFragment[fragmentCount];
        m_callback = callback;
    }

    // Устанавливаем типы фрагментов по порядку вкладок
    public void setFragmentTypes(ListFragment.FragmentType[] fragmentTypes)
    {
        // Equal types leave the pager untouched. Otherwise the array is cloned, so later writes to
        // the caller's array don't change the tabs, and the pager re-asks getItemPosition for each
        // fragment.
        if (!Arrays.equals(m_fragmentTypes, fragmentTypes))
        {
            m_fragmentTypes = fragmentTypes.clone();
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount()
    {
        return m_fragmentTypes.length;
    }

    @Override
    public ListFragment getItem(int position)
    {
        // The tab position is passed as the fragment number.
        return ListFragment.createFragment(m_fragmentTypes[position], position, m_callback);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        ListFragment fragment = (ListFragment)super.instantiateItem(container, position);
        // Remembers the fragment of each tab, including one the FragmentManager restored, so
        // getFragment can return it.
        m_fragments[position] = fragment;
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        // Cleared only if the slot still holds this fragment, so a newer fragment in the slot is
        // not lost.
        if (m_fragments[position] == object)
            m_fragments[position] = null;
        super.destroyItem(container, position, object);
    }

    @Override
    public int getItemPosition(Object object)
    {
        // A fragment that no longer has the type of its tab is replaced
        ListFragment fragment = (ListFragment)object;
        int position = getFragmentPosition(fragment);
        // If tab 2 switches from Author to Genre, its Author fragment gets POSITION_NONE and
        // getItem builds a Genre one. A fragment held in no slot is dropped too.
        if (position >= 0 && getFragmentType(fragment) == m_fragmentTypes[position])
            return POSITION_UNCHANGED;
        return POSITION_NONE;
    }

    // Возвращаем фрагмент вкладки, если он создан
    public ListFragment getFragment(int position)
    {
        // Null until the tab is instantiated and again after it is destroyed.
        return m_fragments[position];
    }

    // Возвращаем первую вкладку с фрагментом данного типа, -1 если такой нет
    public int getFragmentPosition(ListFragment.FragmentType fragmentType)
    {
        for (int i = 0; i < m_fragmentTypes.length; i++)
            if (m_fragmentTypes[i] == fragmentType)
                return i;
        return -1;
    }

    // Возвращаем вкладку фрагмента, -1 если его нет
    public int getFragmentPosition(ListFragment fragment)
    {
        for (int i = 0; i < m_fragments.length; i++)
            if (m_fragments[i] == fragment)
                return i;
        return -1;
    }

    /**
     * Maps the fragment class back to its type; any other subclass counts as Book.
     */
    private static ListFragment.FragmentType getFragmentType(ListFragment fragment)
    {
        if (fragment instanceof AuthorGroupListFragment)
            return ListFragment.FragmentType.Author;
        if (fragment instanceof CycleGroupListFragment)
            return ListFragment.FragmentType.Cycle;
        if (fragment instanceof SeriesGroupListFragment)
            return ListFragment.FragmentType.Series;
        if (fragment instanceof GenreGroupListFragment)
            return ListFragment.FragmentType.Genre;
        return ListFragment.FragmentType.Book;
    }
}
