package com.torbetia.alexandrov.library.animation;

import android.widget.ImageView;

/**
 * Puts an image into the sequence's view, which must be an ImageView, and ends at once.
 */
public class ImageUnit extends Unit {
    private final int m_image;

    public ImageUnit(AnimationSequence sequence, int image) {
        super(sequence);

        m_image = image;
    }

    @Override
    public void start() {
        ((ImageView) getView()).setImageResource(m_image);
        // Starts and ends at once, so the sequence moves on without waiting; there is nothing to
        // cancel.
        notifyStarted();
        notifyEnded();
    }

    @Override
    public void cancel() {
    }
}
