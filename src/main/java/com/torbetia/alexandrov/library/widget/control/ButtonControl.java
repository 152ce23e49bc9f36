package com.torbetia.alexandrov.library.widget.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plain action row without a mark.
 */
public class ButtonControl extends SingleControl {
    public ButtonControl(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The mark is GONE, not just emptied, so the label takes the whole row.
        ivMark.setVisibility(View.GONE);
    }

    public void setText(String text) {
        tvText.setText(text);
    }
}
