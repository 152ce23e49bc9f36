package com.torbetia.alexandrov.library.animation.animator;

import android.view.ViewPropertyAnimator;

import com.torbetia.alexandrov.library.animation.AnimationSequence;

/**
 * Scales the view to the given factors.
 */
public class ScalePropertyAnimatorUnit extends PropertyAnimatorUnit {
    private final float m_x;
    private final float m_y;

    public ScalePropertyAnimatorUnit(AnimationSequence sequence, long duration, float x, float y) {
        super(sequence, duration);

        m_x = x;
        m_y = y;
    }

    @Override
    protected void setProperties(ViewPropertyAnimator animator) {
        // Absolute factors, reached from whatever the scale is now; 1 is the natural size.
        animator.scaleX(m_x).scaleY(m_y);
    }
}
