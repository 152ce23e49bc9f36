package com.torbetia.alexandrov.library.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Button of the app's screens; its look comes from the layout.
 */
public class AppButton extends AppCompatButton {
    /**
     * Only the constructor that layout inflation calls is provided.
     */
    public AppButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
