package com.torbetia.alexandrov.library.animation;

/**
 * Waits the given time, in milliseconds.
 */
public class PauseUnit extends Unit {
    private final long m_time;

    private final Runnable m_end = new Runnable() {
        @Override
        public void run() {
            notifyEnded();
        }
    };

    public PauseUnit(AnimationSequence sequence, long time) {
        super(sequence);

        m_time = time;
    }

    @Override
    public void start() {
        notifyStarted();
        // cancel removes this same Runnable, so m_end must stay one instance for the unit's life.
        getView().postDelayed(m_end, m_time);
    }

    @Override
    public void cancel() {
        getView().removeCallbacks(m_end);
    }
}
