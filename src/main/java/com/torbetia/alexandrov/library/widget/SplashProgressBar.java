package com.torbetia.alexandrov.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Horizontal progress bar of the splash screen.
 */
public class SplashProgressBar extends ProgressBar {
    public SplashProgressBar(Context context, AttributeSet attrs) {
        // Passes the horizontal style attribute; without it, ProgressBar would draw a spinner.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }
}
