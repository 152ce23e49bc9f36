package com.torbetia.alexandrov.library.manager;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import com.torbetia.alexandrov.library.LibraryApplication;

/**
 * Reading brightness of the reader window. The stored value is 0..1, or negative for the system
 * brightness.
 */
public class BrightnessManager {
    private static final String SETTINGS_NAME_READ_BRIGHTNESS = "read_brightness";

    private Activity m_activity;
    /**
     * Off by default, so the window follows the system brightness until setControl(true).
     */
    private boolean m_control = false;

    public BrightnessManager(Activity activity) {
        m_activity = activity;
    }

    /**
     * On: the window takes the reading brightness. Off: the window follows the system value again.
     */
    public void setControl(boolean control) {
        m_control = control;
        apply();
    }

    public float getBrightness() {
        // -1 is returned when nothing is stored, so the default is the system brightness.
        Number brightness = LibraryApplication.getInstance().getSettingsManager().get(SETTINGS_NAME_READ_BRIGHTNESS, -1f);
        return brightness.floatValue();
    }

    /**
     * Stores the reading brightness and shows it at once while control is on.
     */
    public void setBrightness(float brightness) {
        LibraryApplication.getInstance().getSettingsManager().set(SETTINGS_NAME_READ_BRIGHTNESS, brightness);
        apply();
    }

    private void apply() {
        Window window = m_activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Both control off and a negative stored value end as BRIGHTNESS_OVERRIDE_NONE. Only 0..1
        // reaches the window as an override.
        float brightness = m_control ? getBrightness() : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        params.screenBrightness = brightness < 0 ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : brightness;
        window.setAttributes(params);
    }
}
