package com.torbetia.alexandrov.library.dialog;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.torbetia.alexandrov.library.R;

/**
 * A dialog made of the given layout, which holds the buttons btn_positive, btn_negative and
 * btn_neutral; a click closes the dialog and calls the button's method.
 */
public abstract class RequestDialog {
    private int m_layoutResId;

    public RequestDialog(int layoutResId) {
        m_layoutResId = layoutResId;
    }

    public abstract void onClickPositiveButton();

    public abstract void onClickNegativeButton();

    public abstract void onClickNeutralButton();

    public void show(Activity activity, boolean cancelable) {
        // With a null parent the root's layout params are dropped and AlertDialog sizes the view.
        View view = activity.getLayoutInflater().inflate(m_layoutResId, null);
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(view)
                .setCancelable(cancelable)
                .create();

        // All three ids must be in the layout, or findViewById returns null and show throws.
        view.findViewById(R.id.btn_positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed first, so the dialog is closed whatever the callback then does.
                dialog.dismiss();
                onClickPositiveButton();
            }
        });
        view.findViewById(R.id.btn_negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                onClickNegativeButton();
            }
        });
        view.findViewById(R.id.btn_neutral).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                onClickNeutralButton();
            }
        });

        dialog.show();
    }
}
