package com.torbetia.alexandrov.library.animation.animator;

import android.view.ViewPropertyAnimator;

import com.torbetia.alexandrov.library.animation.AnimationSequence;

/**
 * Fades the view from one alpha to another.
 */
public class AlphaPropertyAnimatorUnit extends PropertyAnimatorUnit {
    private final float m_fromAlpha;
    private final float m_toAlpha;

    public AlphaPropertyAnimatorUnit(AnimationSequence sequence, long duration, float fromAlpha, float toAlpha) {
        super(sequence, duration);

        m_fromAlpha = fromAlpha;
        m_toAlpha = toAlpha;
    }

    @Override
    protected void setProperties(ViewPropertyAnimator animator) {
        // The view jumps to the start alpha first, so the fade always begins there, whatever alpha
        // it had.
        getView().setAlpha(m_fromAlpha);
        animator.alpha(m_toAlpha);
    }
}
