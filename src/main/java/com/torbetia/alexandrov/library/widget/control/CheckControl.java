package com.torbetia.alexandrov.library.widget.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;

/**
 * Switches the Boolean setting named by app:settingsKey; the mark shows its value.
 */
public class CheckControl extends SingleControl {
    private final String m_settingsKey;
    private boolean m_checked;

    public CheckControl(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CheckControl);
        m_settingsKey = a.getString(R.styleable.CheckControl_settingsKey);
        a.recycle();

        // The setting under this key must already hold a Boolean; otherwise the cast or its
        // unboxing throws here, while the layout inflates.
        m_checked = (Boolean) LibraryApplication.getInstance().getSettingsManager().get(m_settingsKey);
        showMark();
    }

    public String getSettingsKey() {
        return m_settingsKey;
    }

    public boolean isChecked() {
        return m_checked;
    }

    @Override
    protected void onControlClick() {
        m_checked = !m_checked;
        LibraryApplication.getInstance().getSettingsManager().set(m_settingsKey, m_checked);
        showMark();
    }

    private void showMark() {
        ivMark.setImageResource(m_checked ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
    }
}
