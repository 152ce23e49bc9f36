package com.torbetia.alexandrov.library.fragments.bookmark;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.activities.BookmarksListActivity;
import com.torbetia.alexandrov.library.manager.StyleManager;
import com.torbetia.alexandrov.library.model.Bookmark;
import com.torbetia.alexandrov.library.model.BookmarkArray;

/**
 * List of the bookmarks of BookmarksListActivity (its shared m_bookmarks).
 */
public abstract class BookmarksFragment extends Fragment {

    /**
     * Built in onCreateView; update may only be called once the view exists.
     */
    private BaseAdapter m_adapter;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bookmarks, container, false);

        // Typefaces are looked up once per view and shared by all rows.
        final Typeface typefaceTitle = StyleManager.getInstance(getContext()).getTypeface(StyleManager.FONT_ID_BOOKMARK_TITLE);
        final Typeface typefaceText = StyleManager.getInstance(getContext()).getTypeface(StyleManager.FONT_ID_BOOKMARK_TEXT);
        // The adapter holds no copy: every call reads the activity's list, so changes show after
        // update().
        m_adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return getBookmarks().size();
            }

            @Override
            public Object getItem(int position) {
                return getBookmarks().get(position);
            }

            @Override
            public long getItemId(int position) {
                // Ids are positions, so they change when bookmarks are deleted.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is refilled in full, checkbox visibility included, so nothing
                // stays from an earlier bookmark.
                View item = convertView != null ? convertView : inflater.inflate(R.layout.item_bookmark, parent, false);
                Bookmark bookmark = getBookmarks().get(position);

                TextView tvTitle = item.findViewById(R.id.tv_title);
                tvTitle.setTypeface(typefaceTitle);
                tvTitle.setText(bookmark.bookInfo.title);
                TextView tvText = item.findViewById(R.id.tv_text);
                tvText.setTypeface(typefaceText);
                tvText.setText(bookmark.text);
                CheckBox cbChecked = item.findViewById(R.id.cb_checked);
                cbChecked.setVisibility(isEditMode() ? View.VISIBLE : View.GONE);
                cbChecked.setChecked(bookmark.isChecked());

                return item;
            }
        };

        ListView lvBookmarks = view.findViewById(R.id.lv_bookmarks);
        lvBookmarks.setAdapter(m_adapter);
        // The bookmark is looked up at tap time from the same list the rows show.
        lvBookmarks.setOnItemClickListener((parent, v, position, id) -> onBookmarkClick(getBookmarks().get(position)));

        return view;
    }

    public void update() {
        m_adapter.notifyDataSetChanged();
    }

    protected BookmarkArray getBookmarks() {
        // Requires the fragment to be attached to a BookmarksListActivity.
        return ((BookmarksListActivity) getActivity()).m_bookmarks;
    }

    /**
     * Decides whether rows show the checkbox; EditBookmarkListFragment returns true.
     */
    protected boolean isEditMode() {
        return false;
    }

    protected abstract void onBookmarkClick(Bookmark bookmark);
}
