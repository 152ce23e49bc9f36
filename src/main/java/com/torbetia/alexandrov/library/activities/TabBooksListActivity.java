/*
 * Shows book lists as pages of a ViewPager with a matching TabLayout, one BookInfoArray per page.
 * The constructor creates the pager adapter and the per-page arrays before onCreate. The pages
 * either share one array or each get their own. onCreate links tab taps and page swipes both ways,
 * lets the subclass declare its fragment types, then attaches the adapter. Syncing with the master
 * book list updates only the first array, and applies the hide-read-books setting.
 */
package com.torbetia.alexandrov.library.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.TabBooksListPagerAdapter;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.fragments.book.ListFragment;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;
import com.torbetia.alexandrov.library.utils.BookUtils;
import com.torbetia.alexandrov.library.widget.StyledTextView;

public abstract class TabBooksListActivity extends BooksListActivity {

    protected TabLayout m_tabLayout;
    protected ViewPager m_viewPager;

    protected TabBooksListPagerAdapter m_pagerAdapter;
    protected BookInfoArray[] m_arrayBookInfos;

    /**
     * With isSameListFragments, every slot holds the same array, so a change through one page is
     * seen by all. For example, fragmentCount 3 gives three references to one list. Without it,
     * each page gets its own empty array.
     */
    protected TabBooksListActivity(int fragmentCount, boolean isSameListFragments) {

        super();

        m_pagerAdapter = new TabBooksListPagerAdapter(getSupportFragmentManager(), fragmentCount, this);
        m_arrayBookInfos = new BookInfoArray[fragmentCount];

        if (isSameListFragments) {
            BookInfoArray list = new BookInfoArray();
            for (int i = 0; i < fragmentCount; i++) {
                m_arrayBookInfos[i] = list;
            }
        }
        else {
            for (int i = 0; i < fragmentCount; i++) {
                m_arrayBookInfos[i] = new BookInfoArray();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.content_tab_books_list);

        m_tabLayout = findViewById(R.id.tab_layout);
        m_tabLayout.addOnTabSelectedListener(
                new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        // Tab selection moves the pager here, and page swipes move the tab through
                        // the listener added below.
                        m_viewPager.setCurrentItem(tab.getPosition());
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {

                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {

                    }
                }
        );

        // Called before the adapter is attached, so the fragment types are known when the pager
        // first asks for pages.
        setFragmentTypes();

        m_viewPager = findViewById(getFragmentContainerResId());
        m_viewPager.setAdapter(m_pagerAdapter);
        m_viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(m_tabLayout));
        // Keeps every page alive offscreen (three pages give a limit of 2), so enumerateFragments
        // can reach each fragment.
        m_viewPager.setOffscreenPageLimit(m_arrayBookInfos.length - 1);
    }

    @Override
    protected void setBookList(BookInfoArray bookInfos) {

        // Every list is cleared, so no tab keeps a book the new array no longer holds.
        for (BookInfoArray list : m_arrayBookInfos) {
            list.clear();
        }

        super.setBookList(bookInfos);
    }

    @Override
    protected boolean updateFragmentBookLists(BookInfo bookInfoSelected) {

        boolean isItemUpdated = false;

        LibrarySettingsManager settingsManager = getLibrarySettingsManager();
        boolean isHideReadBooks = (boolean) settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_HIDE_READ_BOOKS);

        // Only the first array is synced. When the pages share one array, the other pages see the
        // same changes.
        BookInfoArray bookInfosInitial = m_arrayBookInfos[0];

        for (BookInfo bookInfo : m_bookInfos) { // All list.
            boolean isRemoved = false;
            // With hiding on, read or in-progress books are removed. A missing book is otherwise
            // appended. When a book is already present and is the selected one, it is written back
            // at its own index so the list holds this instance.
            if (isHideReadBooks &&
                    (bookInfo.isRead() || BookUtils.isBookReading(bookInfo))) {
                isRemoved = (bookInfosInitial.remove(bookInfo));
            }
            else if (!bookInfosInitial.contains(bookInfo)) {
                bookInfosInitial.add(bookInfo);
                isItemUpdated = true;
            }
            else {
                if (bookInfo == bookInfoSelected) {
                    int position = bookInfosInitial.indexOf(bookInfo);
                    bookInfosInitial.set(position, bookInfo);
                }
            }
            if (isRemoved) {
                isItemUpdated = true;
            }
        }

        // True when any book was added or removed. Writing back the selected book alone does not
        // count as an update.
        return isItemUpdated;
    }

    @Override
    protected BookInfoArray getFragmentBookList(int fragmentPosition) {
        return m_arrayBookInfos[fragmentPosition];
    }

    @Override
    protected void showListFragment(ListFragment.FragmentType fragmentType) {
        int position = m_pagerAdapter.getFragmentPosition(fragmentType);
        m_viewPager.setCurrentItem(position);
    }

    @Override
    protected ListFragment getListFragment() {
        // Any failure to get the current page's fragment is printed and yields null.
        try {
            return m_pagerAdapter.getFragment(m_viewPager.getCurrentItem());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void enumerateFragments(IFragmentEnumerator fragmentEnumerator) {
        for (int i = 0; i < m_pagerAdapter.getCount(); i++) {
            ListFragment listFragment = m_pagerAdapter.getFragment(i);
            if (listFragment != null) {
                fragmentEnumerator.enumerate(listFragment);
            }
        }
    }

    protected TabLayout.Tab addTab(String tabName) {

        // The count taken before adding is the new tab's index. For example, with two tabs already
        // there, the third tab's view moves the pager to position 2.
        int position = m_tabLayout.getTabCount();

        TabLayout.Tab tab = m_tabLayout.newTab();
        m_tabLayout.addTab(tab);

        StyledTextView tabView = (StyledTextView) LayoutInflater.from(this).inflate(R.layout.tab, null);
        tabView.setText(tabName);
        tabView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_viewPager.setCurrentItem(position);
            }
        });
        tab.setCustomView(tabView);

        return tab;
    }

    protected void setTabText(int position, String tabName) {
        // Expects a tab created through addTab, whose custom view is the inflated text view.
        TextView tabView = (TextView) m_tabLayout.getTabAt(position).getCustomView();
        tabView.setText(tabName);
    }

    protected abstract void setFragmentTypes();
}
