package com.torbetia.alexandrov.library.fragments.bookmark;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.activities.BookmarksListActivity;
import com.torbetia.alexandrov.library.model.Bookmark;

/**
 * Edit mode of the bookmarks list: a tap checks a bookmark, the delete button deletes the checked
 * ones and leaves edit mode.
 */
public class EditBookmarkListFragment extends BookmarksFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base builds the list and its rows; only the delete button is added here.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        View btnDelete = view.findViewById(R.id.btn_delete);
        btnDelete.setVisibility(View.VISIBLE);
        btnDelete.setOnClickListener(v -> {
            BookmarksListActivity activity = (BookmarksListActivity) getActivity();
            // Deleting must come before leaving edit mode, since onDestroyView clears every check
            // mark.
            activity.deleteBookmarks();
            activity.exitEditMode();
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // Leaving edit mode unchecks what was not deleted
        for (Bookmark bookmark : getBookmarks()) {
            bookmark.setChecked(false);
        }

        super.onDestroyView();
    }

    @Override
    protected boolean isEditMode() {
        return true;
    }

    @Override
    protected void onBookmarkClick(Bookmark bookmark) {
        bookmark.setChecked(!bookmark.isChecked());
        // Redraws the rows so the checkbox shows the new state.
        update();
    }
}
