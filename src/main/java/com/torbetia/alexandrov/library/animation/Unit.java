package com.torbetia.alexandrov.library.animation;

import android.view.View;

/**
 * One step of an AnimationSequence. A step reports its start and end back to the sequence; an end
 * after the sequence was cancelled is not reported, so a cancel never starts the next step.
 */
public abstract class Unit {
    private final AnimationSequence m_sequence;

    protected Unit(AnimationSequence sequence) {
        m_sequence = sequence;
    }

    public abstract void start();

    public abstract void cancel();

    protected View getView() {
        // Every unit of a sequence works on this one view.
        return m_sequence.m_view;
    }

    protected void notifyStarted() {
        m_sequence.onUnitStarted(this);
    }

    protected void notifyEnded() {
        // Checked here for all subclasses, so no unit's late end can start the next step after a
        // cancel.
        if (!m_sequence.isCancelled()) {
            m_sequence.onUnitEnded(this);
        }
    }
}
