package com.torbetia.alexandrov.library.animation.animator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.ViewPropertyAnimator;

import com.torbetia.alexandrov.library.animation.AnimationSequence;
import com.torbetia.alexandrov.library.animation.Unit;

/**
 * Animates properties of the sequence's view with its ViewPropertyAnimator; subclasses say which.
 */
public abstract class PropertyAnimatorUnit extends Unit {
    private final long m_duration;

    protected PropertyAnimatorUnit(AnimationSequence sequence, long duration) {
        super(sequence);

        m_duration = duration;
    }

    @Override
    public void start() {
        // animate() returns the view's one animator, which the other units on this view share.
        final ViewPropertyAnimator animator = getView().animate();
        animator.setDuration(m_duration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                notifyStarted();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The view keeps its animator, so the listener is taken off before the next unit
                animator.setListener(null);
                notifyEnded();
            }
        });
        // Properties are set after duration and listener and before start, so they run with them.
        setProperties(animator);
        animator.start();
    }

    @Override
    public void cancel() {
        // Cancels whatever the view's animator is running, not only this unit's properties.
        getView().animate().cancel();
    }

    protected abstract void setProperties(ViewPropertyAnimator animator);
}
