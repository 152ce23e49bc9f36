package com.torbetia.alexandrov.library.widget.button;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.torbetia.alexandrov.library.manager.StyleManager;

/**
 * Button of the forms, in the form font.
 */
public class ButtonWidget extends AppCompatButton {
    public ButtonWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The font is set after super, so it overrides any font from the layout.
        setTypeface(StyleManager.getInstance(context).getTypeface(StyleManager.FONT_ID_FORM_FIELD));
    }
}
