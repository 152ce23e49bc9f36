/*
 * Shows a three-tab bookshelf on top of TabBooksListActivity: tab 0 holds books being read, tab 1
 * holds the same books grouped as cycles, and tab 2 holds books already read. onCreate restores
 * the saved sort type, adds the tabs and starts an asynchronous read of all book infos.
 * updateFragmentBookLists places each book into m_arrayBookInfos[0..2] from its read state and
 * then rewrites the tab titles with their counts. setFragmentTypes picks each tab's fragment type
 * from the sort type and the show-cycles setting, while fillViewFlags and inflatePopupMenu treat
 * tab 2 differently from the others.
 */
package com.torbetia.alexandrov.library.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.holders.book.BookViewFlags;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.content.SortType;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.fragments.book.ListFragment;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.utils.BookUtils;

/**
 * Shelf screen.
 */
public class BookshelfActivity extends TabBooksListActivity {
    public BookshelfActivity() {
        super(3, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The setting must hold an Integer, or the cast fails. It is assigned before
        // super.onCreate, so the sort type is already in place for anything the parent's onCreate
        // does with it.
        m_sortType = SortType.fromInt((Integer) getLibrarySettingsManager().get("sort_bookshelf"));
        super.onCreate(savedInstanceState);

        // Each tab starts with a count of 0 in its title; updateFragmentBookLists writes the real
        // counts once the books are known.
        addTab(getString(R.string.tab_reading_book, 0));
        addTab(getString(R.string.tab_reading_cycle, 0));
        addTab(getString(R.string.tab_read, 0));

        showListFragment(ListFragment.FragmentType.Book);

        startBookInfoArrayRead(BookInfoDbHelper.BookInfoType.all);
    }

    @Override
    protected int getTitleResId() {
        return R.string.title_bookshelf;
    }

    @Override
    protected int getFragmentContainerResId() {
        return R.id.pager;
    }

    @Override
    protected ViewGroup inflatePopupMenu() {
        ViewGroup v = (ViewGroup) getLayoutInflater().inflate(R.layout.popup_menu_bookshelf, null);
        View fcShowCycles = v.findViewById(R.id.fc_show_cycles);
        View fcShowProgress = v.findViewById(R.id.fc_show_progress);

        // The cycles toggle appears only on the read tab (position 2) and only when not sorting by
        // author, and the progress toggle appears everywhere except that tab. The separator is
        // hidden when both are hidden: on tab 0, cycles is hidden, progress is shown and the
        // separator stays; on tab 2 with author sort, all three are hidden.
        if (m_sortType == SortType.Author || (m_tabLayout.getSelectedTabPosition() != 2)) {
            fcShowCycles.setVisibility(View.GONE);
        }
        if (m_tabLayout.getSelectedTabPosition() == 2) {
            fcShowProgress.setVisibility(View.GONE);
        }
        if ((fcShowCycles.getVisibility() != View.VISIBLE) && (fcShowProgress.getVisibility() != View.VISIBLE)) {
            v.findViewById(R.id.v_separator).setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    protected void updatePopupMenu(ViewGroup layout) {
        // The toggles follow the bookshelf's own rule in inflatePopupMenu.
    }

    @Override
    protected int getMenuId() {
        return R.id.di_bookshelf;
    }

    @Override
    protected void onClickControlFlag(String settingsName) {
        // Show-cycles changes which fragment type tab 2 uses, so the types are rebuilt.
        // Show-progress only affects view flags, so redrawing the books is enough.
        if (LibrarySettingsManager.SETTINGS_NAME_SHOW_CYCLES_BOOKSHELF.equals(settingsName)) {
            setFragmentTypes();
        } else if (LibrarySettingsManager.SETTINGS_NAME_SHOW_PROGRESS_BOOKSHELF.equals(settingsName)) {
            refreshBookInFragments(null);
        }
    }

    @Override
    protected void sort() {
        // The new order is saved before the fragment types are recomputed, since Author sort
        // switches the tabs to author fragments.
        getLibrarySettingsManager().set("sort_bookshelf", m_sortType.toInt());
        setFragmentTypes();
        super.sort();
    }

    @Override
    protected boolean updateFragmentBookLists(BookInfo bookInfo) {
        boolean changed = false;
        // With no book given, every book in m_bookInfos is sorted again; the result is true if any
        // list gained or lost an entry.
        if (bookInfo != null) {
            changed = updateBookLists(bookInfo);
        } else {
            for (BookInfo curBookInfo : m_bookInfos) {
                if (updateBookLists(curBookInfo)) {
                    changed = true;
                }
            }
        }
        setTabText(0, getString(R.string.tab_reading_book, m_arrayBookInfos[0].size()));
        setTabText(1, getString(R.string.tab_reading_cycle, m_arrayBookInfos[1].getCycleNumber()));
        setTabText(2, getString(R.string.tab_read, m_arrayBookInfos[2].size()));

        return changed;
    }

    /**
     * Keeps each book in the right lists: a read book goes only to list 2, a book BookUtils counts
     * as reading goes to lists 0 and 1 and leaves list 2, and any other book is removed from all
     * three. The contains checks keep lists free of duplicates. Example: a reading book that
     * becomes read is removed from 0 and 1, added to 2, and the method returns true.
     */
    private boolean updateBookLists(BookInfo bookInfo) {
        boolean changed = false;

        if (bookInfo.isRead()) {
            if (m_arrayBookInfos[0].remove(bookInfo)) {
                changed = true;
            }
            if (m_arrayBookInfos[1].remove(bookInfo)) {
                changed = true;
            }
            if (!m_arrayBookInfos[2].contains(bookInfo)) {
                m_arrayBookInfos[2].add(bookInfo);
                changed = true;
            }
        } else {
            if (BookUtils.isBookReading(bookInfo)) {
                if (!m_arrayBookInfos[0].contains(bookInfo)) {
                    m_arrayBookInfos[0].add(bookInfo);
                    changed = true;
                }
                if (!m_arrayBookInfos[1].contains(bookInfo)) {
                    m_arrayBookInfos[1].add(bookInfo);
                    changed = true;
                }
                if (m_arrayBookInfos[2].remove(bookInfo)) {
                    changed = true;
                }
            } else {
                if (m_arrayBookInfos[0].remove(bookInfo)) {
                    changed = true;
                }
                if (m_arrayBookInfos[1].remove(bookInfo)) {
                    changed = true;
                }
                if (m_arrayBookInfos[2].remove(bookInfo)) {
                    changed = true;
                }
            }
        }

        return changed;
    }

    @Override
    protected void setFragmentTypes() {
        // Tab 1 is always a Cycle list. Author sort gives Author, Cycle, Author; otherwise tab 0
        // is Book, and tab 2 is Cycle only when show-cycles is on.
        if (m_sortType == SortType.Author) {
            m_pagerAdapter.setFragmentTypes(new ListFragment.FragmentType[]{ListFragment.FragmentType.Author, ListFragment.FragmentType.Cycle, ListFragment.FragmentType.Author});
        } else if ((Boolean) LibraryApplication.getInstance().getSettingsManager().get(LibrarySettingsManager.SETTINGS_NAME_SHOW_CYCLES_BOOKSHELF)) {
            m_pagerAdapter.setFragmentTypes(new ListFragment.FragmentType[]{ListFragment.FragmentType.Book, ListFragment.FragmentType.Cycle, ListFragment.FragmentType.Cycle});
        } else {
            m_pagerAdapter.setFragmentTypes(new ListFragment.FragmentType[]{ListFragment.FragmentType.Book, ListFragment.FragmentType.Cycle, ListFragment.FragmentType.Book});
        }
    }

    @Override
    public BookViewFlags fillViewFlags(ListFragment fragment, BookInfo bookInfo, BookViewFlags viewFlags) {
        // Authors and cycle are shown on every tab. The item menu and the read mark (when
        // show-progress is on) are added only outside the read tab at position 2.
        viewFlags = super.fillViewFlags(fragment, bookInfo, viewFlags);
        viewFlags.set(BookViewFlags.F.ShowAuthors);
        viewFlags.set(BookViewFlags.F.ShowCycle);

        if (m_pagerAdapter.getFragmentPosition(fragment) != 2) {
            viewFlags.set(BookViewFlags.F.ShowMenu);
            if ((Boolean) getLibrarySettingsManager().get(LibrarySettingsManager.SETTINGS_NAME_SHOW_PROGRESS_BOOKSHELF)) {
                viewFlags.set(BookViewFlags.F.MarkRead);
            }
        }

        return viewFlags;
    }

    @Override
    public void openLastBook() {
        openLastReadBook();
    }
}
