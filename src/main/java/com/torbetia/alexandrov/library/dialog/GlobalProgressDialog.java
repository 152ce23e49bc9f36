/*
 * Shows one shared, non-cancelable progress dialog only while two static flags, enabled and
 * active, are both set. enable and activate each record their flag and, when it changes, call
 * show(activity, boolean), which creates or dismisses the dialog depending on whether one is
 * already showing. Both public methods are synchronized on the class, so the flags and the single
 * dialog reference change together. The dialog is built on whichever activity is passed at the
 * moment both flags become true.
 */
package com.torbetia.alexandrov.library.dialog;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.torbetia.alexandrov.library.R;

public class GlobalProgressDialog {
    private static boolean m_enabled = false;
    private static boolean m_active = false;
    private static AlertDialog m_dialog;

    /**
     * Turning enabled on shows the dialog only if it is already marked active; turning it off
     * hides it whatever the active flag says, and that flag keeps its value for a later enable.
     */
    public static synchronized void enable(AppCompatActivity activity, boolean enable) {
        if (m_enabled != enable) {
            m_enabled = enable;
            if (m_enabled) {
                if (m_active) {
                    show(activity, true);
                }
            } else {
                show(activity, false);
            }
        }
    }

    /**
     * Mirror of enable: activating shows the dialog only if enabled, and deactivating hides it
     * while leaving the enabled flag untouched.
     */
    public static synchronized void activate(AppCompatActivity activity, boolean active) {
        if (m_active != active) {
            m_active = active;
            if (m_active) {
                if (m_enabled) {
                    show(activity, true);
                }
            } else {
                show(activity, false);
            }
        }
    }

    private static boolean isShown() {
        return m_dialog != null && m_dialog.isShowing();
    }

    /**
     * Both directions are guarded by isShown, so a repeated show does not build a second showing
     * dialog, and hide is only reached with a non-null dialog.
     */
    private static void show(AppCompatActivity activity, boolean show) {
        if (show) {
            if (!isShown()) {
                show(activity);
            }
        } else {
            if (isShown()) {
                hide();
            }
        }
    }

    private static void show(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);

        View view = activity.getLayoutInflater().inflate(R.layout.dialog_progress, null);
        builder.setView(view);
        ProgressBar progressBar = view.findViewById(R.id.progress_bar);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.overlay_progress), PorterDuff.Mode.SRC_IN);

        m_dialog = builder.create();
        m_dialog.show();
        // Set after show so the dialog's window background is transparent around the inflated
        // progress layout.
        m_dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    private static void hide() {
        m_dialog.dismiss();
        // Cleared so isShown reports false and the next show builds a fresh dialog.
        m_dialog = null;
    }
}
