package com.torbetia.alexandrov.library.animation.animator;

import android.view.ViewPropertyAnimator;

import com.torbetia.alexandrov.library.animation.AnimationSequence;

/**
 * Moves the view to the given position.
 */
public class XYPropertyAnimatorUnit extends PropertyAnimatorUnit {
    private final int m_x;
    private final int m_y;

    public XYPropertyAnimatorUnit(AnimationSequence sequence, long duration, int x, int y) {
        super(sequence, duration);

        m_x = x;
        m_y = y;
    }

    @Override
    protected void setProperties(ViewPropertyAnimator animator) {
        // Position in the parent, in pixels, with translation included.
        animator.x(m_x).y(m_y);
    }
}
