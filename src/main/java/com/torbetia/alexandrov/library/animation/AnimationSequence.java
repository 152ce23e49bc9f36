/*
 * Plays a queue of units on one view, one after another. start() launches the head unit; each unit
 * reports back through onUnitStarted and onUnitEnded, and the end handler removes it and calls
 * start() again so the next one runs. The listener hears onAnimationStart once, when the first
 * unit starts, and onAnimationEnd when the queue drains, when there is no view, or on cancel.
 * Starting with an empty queue reports the end without any start.
 */
package com.torbetia.alexandrov.library.animation;

import android.view.View;
import android.view.animation.Animation;

import com.torbetia.alexandrov.library.animation.animator.AlphaPropertyAnimatorUnit;
import com.torbetia.alexandrov.library.animation.animator.PropertyAnimatorUnit;
import com.torbetia.alexandrov.library.animation.animator.ScaleByPropertyAnimatorUnit;
import com.torbetia.alexandrov.library.animation.animator.ScalePropertyAnimatorUnit;
import com.torbetia.alexandrov.library.animation.animator.XYPropertyAnimatorUnit;

import java.util.ArrayList;
import java.util.List;

public class AnimationSequence {
    public interface IAnimationListener {
        void onAnimationStart(AnimationSequence sequence);
        void onAnimationEnd(AnimationSequence sequence);
    }

    View m_view = null;
    protected IAnimationListener m_listener = null;
    private boolean m_started = false;
    private boolean m_cancelled = false;
    private List<Unit> m_units = new ArrayList<>();

    public AnimationSequence(View view, IAnimationListener listener) {
        super();

        m_view = view;
        m_listener = listener;
    }

    public void addAnimation(Animation animation) {
        m_units.add(new AnimationUnit(this, animation));
    }

    public void addPause(long time) {
        m_units.add(new PauseUnit(this, time));
    }

    public void addImage(int image) {
        m_units.add(new ImageUnit(this, image));
    }

    /**
     * Returns the queued unit so the caller can keep configuring it.
     */
    public PropertyAnimatorUnit addPropertyAnimationXY(long duration, int x, int y) {
        PropertyAnimatorUnit unit = new XYPropertyAnimatorUnit(this, duration, x, y);
        m_units.add(unit);
        return unit;
    }

    public PropertyAnimatorUnit addPropertyAnimationScale(long duration, float x, float y) {
        PropertyAnimatorUnit unit = new ScalePropertyAnimatorUnit(this, duration, x, y);
        m_units.add(unit);
        return unit;
    }

    public PropertyAnimatorUnit addPropertyAnimationScaleBy(long duration, float x, float y) {
        PropertyAnimatorUnit unit = new ScaleByPropertyAnimatorUnit(this, duration, x, y);
        m_units.add(unit);
        return unit;
    }

    public PropertyAnimatorUnit addPropertyAnimationAlpha(long duration, float fromAlpha, float toAlpha) {
        PropertyAnimatorUnit unit = new AlphaPropertyAnimatorUnit(this, duration, fromAlpha, toAlpha);
        m_units.add(unit);
        return unit;
    }

    public boolean isCancelled() {
        return m_cancelled;
    }

    /**
     * Also serves as the continuation after each unit ends, so reaching an empty queue is how
     * normal completion gets reported.
     */
    public void start() {
        if (m_units.size() > 0) {
            if (m_view != null) {
                m_units.get(0).start();
            } else {
                // With no view, the units are dropped without running and the sequence ends at
                // once.
                m_units.clear();
                notifyEnd();
            }
        } else {
            notifyEnd();
        }
    }

    public void cancel() {
        // Set before the units are cancelled, so anything reacting to their cancellation already
        // sees isCancelled() as true.
        m_cancelled = true;

        // Always takes the head, cancels it, then removes it, until the list is empty.
        while (m_units.size() > 0) {
            Unit unit = m_units.get(0);
            unit.cancel();
            m_units.remove(unit);
        }

        notifyEnd();
    }

    void onUnitStarted(Unit unit) {
        // m_started is never cleared, so the start is reported only once per sequence instance.
        if (!m_started) {
            m_started = true;
            notifyStart();
        }
    }

    void onUnitEnded(Unit unit) {
        // Removing the finished unit makes the next one the head that start() launches.
        m_units.remove(unit);

        start();
    }

    private void notifyStart() {
        if (m_listener != null) {
            m_listener.onAnimationStart(this);
        }
    }

    private void notifyEnd() {
        if (m_listener != null) {
            m_listener.onAnimationEnd(this);
        }
    }

}
