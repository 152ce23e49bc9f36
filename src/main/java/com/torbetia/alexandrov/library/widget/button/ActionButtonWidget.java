package com.torbetia.alexandrov.library.widget.button;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Call-to-action button (profile login, native ads); it differs from ButtonWidget only by its
 * look in the layouts.
 */
public class ActionButtonWidget extends ButtonWidget {
    /**
     * It inherits the form font from ButtonWidget.
     */
    public ActionButtonWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
