package com.torbetia.alexandrov.library.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.torbetia.alexandrov.library.R;

/**
 * A message with an OK button. OK closes it and calls onOk(); closing it otherwise (back) calls
 * cancel().
 */
public class ErrorDialog {
    private String m_message;
    /**
     * Null until show, so calling cancel before show does nothing.
     */
    private AlertDialog m_dialog = null;

    public ErrorDialog(String message) {
        m_message = message;
    }

    public void show(Activity activity) {
        m_dialog = new AlertDialog.Builder(activity)
                .setMessage(m_message)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismiss does not fire the cancel listener, so OK calls only onOk and not
                        // cancel.
                        dialog.dismiss();
                        onOk();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Back or a touch outside closes it through cancel, and onOk is not
                        // called.
                        cancel();
                    }
                })
                .show();
    }

    protected void onOk() {
    }

    public void cancel() {
        if (m_dialog != null) {
            m_dialog.dismiss();
        }
    }
}
