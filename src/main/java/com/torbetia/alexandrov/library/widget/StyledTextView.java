package com.torbetia.alexandrov.library.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.torbetia.alexandrov.library.manager.StyleManager;

/**
 * TextView in the app's control font.
 */
public class StyledTextView extends AppCompatTextView {
    public StyledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The font is set after super, so it overrides any font set by the layout's attributes.
        setTypeface(StyleManager.getInstance(context).getTypeface(StyleManager.FONT_ID_CONTROL));
    }
}
