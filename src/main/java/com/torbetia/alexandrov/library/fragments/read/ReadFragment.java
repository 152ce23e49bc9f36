package com.torbetia.alexandrov.library.fragments.read;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.torbetia.alexandrov.library.activities.BookReadActivity;
import com.torbetia.alexandrov.library.fragments.BaseFragment;

/**
 * Base of the fragments shown by BookReadActivity. The activity routes touch, key and back events
 * here first; returning true consumes them.
 */
public abstract class ReadFragment extends BaseFragment {

    // Reader font size in sp; a key of the reader only
    static final String SETTINGS_NAME_FONT_SIZE = "book_font_size";
    /**
     * Font size in sp used when nothing is stored.
     */
    static final int FONT_SIZE_DEFAULT = 18;

    /**
     * The defaults pass every event on to the activity.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return false;
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

    public boolean onBackPressed() {
        return false;
    }

    protected BookReadActivity getReadActivity() {
        return (BookReadActivity) getActivity();
    }
}
