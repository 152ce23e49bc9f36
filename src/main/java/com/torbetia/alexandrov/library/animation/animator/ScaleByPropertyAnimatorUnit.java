package com.torbetia.alexandrov.library.animation.animator;

import android.view.ViewPropertyAnimator;

import com.torbetia.alexandrov.library.animation.AnimationSequence;

/**
 * Scales the view by the given amounts.
 */
public class ScaleByPropertyAnimatorUnit extends PropertyAnimatorUnit {
    private final float m_x;
    private final float m_y;

    public ScaleByPropertyAnimatorUnit(AnimationSequence sequence, long duration, float x, float y) {
        super(sequence, duration);

        m_x = x;
        m_y = y;
    }

    @Override
    protected void setProperties(ViewPropertyAnimator animator) {
        // The amounts are added to the current scale: from 1.0 with x 0.5 the view ends at 1.5.
        animator.scaleXBy(m_x).scaleYBy(m_y);
    }
}
