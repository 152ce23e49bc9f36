package com.torbetia.alexandrov.library.widget.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.content.SortType;

/**
 * Chooses the sort named by app:sortType; the mark is on while that sort is the current one.
 */
public class SortControl extends SingleControl {
    private final SortType m_sortType;

    public SortControl(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SortControl);
        // A missing app:sortType reads as 0 before conversion.
        m_sortType = SortType.fromInt(a.getInt(R.styleable.SortControl_sortType, 0));
        a.recycle();

        // Starts with the mark off for any non-null sort type. The current sort is marked later
        // through check.
        check(null);
    }

    public SortType getSortType() {
        return m_sortType;
    }

    // Отмечаем элемент, если его сортировка текущая
    public void check(SortType sortType) {
        // Give every control the same current sort, and each one marks itself only on a match.
        ivMark.setImageResource(sortType == m_sortType ? android.R.drawable.radiobutton_on_background : android.R.drawable.radiobutton_off_background);
    }
}
