/*
 * Shows all stored bookmarks in a list mode and an edit mode. Both are fragments reading the
 * shared m_bookmarks list, which is loaded once in onCreate. The edit button pushes the edit
 * fragment over the list; cancel or back pops it and restores the buttons. deleteBookmarks removes
 * every checked bookmark from the database and the list, then tells each attached
 * BookmarksFragment to update.
 */
package com.torbetia.alexandrov.library.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.db.BookmarkDbHelper;
import com.torbetia.alexandrov.library.fragments.bookmark.BookmarkListFragment;
import com.torbetia.alexandrov.library.fragments.bookmark.BookmarksFragment;
import com.torbetia.alexandrov.library.fragments.bookmark.EditBookmarkListFragment;
import com.torbetia.alexandrov.library.model.Bookmark;
import com.torbetia.alexandrov.library.model.BookmarkArray;

import java.util.List;

public class BookmarksListActivity extends SidePanelActivity
{
    /**
     * One list shared by both fragments. Changes made here are visible to them after update().
     */
    public BookmarkArray m_bookmarks;

    private TextView tvEditCancel;
    private ImageView ivEditEnter;

    /**
     * Callback used by enumerateFragments for each attached BookmarksFragment.
     */
    interface IFragmentEnumerator
    {
        void enumerate(BookmarksFragment fragment);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.content_bookmarks_list);

        setTitlebarTitle(R.string.title_bookmarks);

        ivEditEnter = (ImageView)findViewById(R.id.iv_edit_enter);
        ivEditEnter.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                enterEditMode();
            }
        });

        tvEditCancel = (TextView)findViewById(R.id.tv_edit_cancel);
        tvEditCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                exitEditMode();
            }
        });

        BookmarkDbHelper helper = new BookmarkDbHelper();
        m_bookmarks = helper.getAll();

        // The list fragment becomes the first back stack entry. Edit mode sits on top of it.
        showFragment(new BookmarkListFragment());
    }

    @Override
    protected boolean onPreBackPressed()
    {
        FragmentManager fm = getSupportFragmentManager();
        // A count above one means the edit fragment is on top, so back leaves edit mode and
        // restores the buttons instead of closing the screen.
        if (fm.getBackStackEntryCount() > 1) {
            exitEditMode();
            return true;
        }

        // Otherwise the list entry is popped and the base class decides whether to close.
        fm.popBackStack();
        return super.onPreBackPressed();
    }

    @Override
    protected int getTitleBarResId()
    {
        return R.layout.titlebar_bookmark_list;
    }

    @Override
    protected int getMenuId()
    {
        return R.id.di_bookmarks;
    }

    public void deleteBookmarks()
    {
        BookmarkDbHelper helper = new BookmarkDbHelper();

        // After a removal, i-- keeps the index on the element that slid into that slot. With
        // checked items at 2 and 3, removing 2 moves the old 3 to 2, and i-- followed by i++
        // checks 2 again.
        for (int i = 0; i < m_bookmarks.size(); i++) {
            Bookmark bookmark = m_bookmarks.get(i);
            if (bookmark.isChecked()) {
                helper.delete(bookmark);

                m_bookmarks.remove(i);

                i--;
            }
        }

        // Every attached BookmarksFragment refreshes, including the list fragment below the edit
        // one, so both show the shorter list.
        enumerateFragments(new IFragmentEnumerator()
        {
            @Override
            public void enumerate(BookmarksFragment fragment)
            {
                fragment.update();
            }
        });
    }

    private void enterEditMode()
    {
        ivEditEnter.setVisibility(View.INVISIBLE);
        tvEditCancel.setVisibility(View.VISIBLE);

        showFragment(new EditBookmarkListFragment());
    }

    public void exitEditMode()
    {
        ivEditEnter.setVisibility(View.VISIBLE);
        tvEditCancel.setVisibility(View.INVISIBLE);

        // The pop runs asynchronously and returns to the list fragment under the edit fragment.
        getSupportFragmentManager().popBackStack();
    }

    private void showFragment(BookmarksFragment fragment)
    {
        FragmentManager fm = getSupportFragmentManager();
        // If the commit throws IllegalStateException after the state was saved, the exception is
        // swallowed and the fragment is not shown.
        try {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.rl_fragment, fragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
        catch (IllegalStateException exc) {
        }
    }

    protected void enumerateFragments(IFragmentEnumerator enumerator)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Holds only fragments currently added to this manager. The instanceof check skips any
        // other fragment types.
        List<Fragment> fragments = fragmentManager.getFragments();

        for (Fragment fragment : fragments) {
            if (fragment instanceof BookmarksFragment) {
                enumerator.enumerate((BookmarksFragment)fragment);
            }
        }
    }
}
