package com.torbetia.alexandrov.library.animation;

import android.view.animation.Animation;

/**
 * Runs a view animation on the sequence's view.
 */
public class AnimationUnit extends Unit {
    private final Animation m_animation;

    public AnimationUnit(AnimationSequence sequence, Animation animation) {
        super(sequence);

        m_animation = animation;
    }

    @Override
    public void start() {
        // The listener is set on every start, replacing any earlier one, so the same Animation can
        // run again.
        m_animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                notifyStarted();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                notifyEnded();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        getView().startAnimation(m_animation);
    }

    @Override
    public void cancel() {
        // An end reported after this is not passed on once the sequence is cancelled (see
        // notifyEnded).
        getView().clearAnimation();
    }
}
