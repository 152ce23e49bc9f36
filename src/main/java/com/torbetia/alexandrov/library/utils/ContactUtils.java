package com.torbetia.alexandrov.library.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.activities.BaseActivity;

public class ContactUtils {
    /**
     * Opens a mail app with the addresses, subject and body filled in.
     */
    public static void sendEmail(Activity activity, String[] to, String subject, String body) {
        // The addresses go in both the mailto URI and EXTRA_EMAIL. ACTION_SENDTO with mailto
        // limits the targets to mail apps. An empty array gives a bare "mailto:".
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + TextUtils.join(",", to)));
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        // A chooser is used, so the user picks the app each time.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.contact_send_email)));
    }

    public static void writeEmail(Activity activity, String email) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {email});
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.contact_send_email)));
    }

    public static void contactSocial(Context context, String uri) {
        SoftUtils.openUri(context, uri);
    }

    /**
     * Lets the user choose between writing to the support email and opening the link.
     */
    public static void showContactDialog(final BaseActivity activity, final String link) {
        String[] items = new String[] {
                activity.getString(R.string.contact_by_email),
                activity.getString(R.string.contact_by_link)
        };

        new AlertDialog.Builder(activity)
                .setTitle(R.string.contact_dialog_title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 is the email entry, matching the order of items. Any other index
                        // opens the link.
                        if (which == 0) {
                            writeEmail(activity, activity.getString(R.string.email_contact));
                        } else {
                            // An empty link does nothing, because openUri's false result is
                            // ignored.
                            contactSocial(activity, link);
                        }
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .show();
    }
}
