package com.torbetia.alexandrov.library.manager;

import android.content.Context;

/**
 * Mutes the music stream (e.g. while an ad is open) and gives back the volume it had before.
 */
public class AudioManager {
    private android.media.AudioManager m_audioManager;
    /**
     * -1 means nothing is saved. A saved volume of 0 is valid, so the tests below compare with 0
     * and not with -1.
     */
    private int m_savedVolume = -1;

    public AudioManager(Context context) {
        m_audioManager = (android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * silence(true) saves the music volume and sets it to 0; silence(false) restores the saved
     * volume, once.
     */
    public void silence(boolean silence) {
        if (silence) {
            // Only the first silence(true) saves. A second call would otherwise save the 0 set
            // here and lose the real volume.
            if (m_savedVolume < 0) {
                m_savedVolume = m_audioManager.getStreamVolume(android.media.AudioManager.STREAM_MUSIC);
                m_audioManager.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 0, 0);
            }
        } else if (m_savedVolume >= 0) {
            m_audioManager.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, m_savedVolume, 0);
            m_savedVolume = -1;
        }
    }
}
