/*
 * Base for the app's screens, combining event delivery, a single progress dialog and shared
 * helpers. onCreate subscribes one observer to EventBus that passes each event to the onEvent hook
 * unless the activity is finishing, and onDestroy disposes it. createProgress, progress and
 * destroyProgress share one ProgressDialog field, and GlobalProgressDialog is enabled between
 * onResume and onPause. Subclasses override onPreBackPressed, onEvent and onProgressCancelled, and
 * reach app-wide helpers held by LibraryApplication.
 */
package com.torbetia.alexandrov.library.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.analytics.firebase.FirebaseEventSender;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.db.DbHelper;
import com.torbetia.alexandrov.library.dialog.GlobalProgressDialog;
import com.torbetia.alexandrov.library.events.Event;
import com.torbetia.alexandrov.library.events.EventBus;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.utils.Utils;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.observers.DisposableObserver;

public class BaseActivity extends AppCompatActivity {

    /**
     * Request codes for startActivityForResult. RQ_CODE_PROMOTION has the same value 1 as
     * ApplicationPreviewActivity.REQUEST_CODE.
     */
    public static final int RQ_CODE_PROMOTION = 1;
    public static final int RQ_CODE_LOGIN = 2;
    public static final int RQ_CODE_GALLERY = 3;

    public static final int PERMISSION_RQ_CODE_GALLERY = 0;

    /**
     * Null means no dialog exists. createProgress, a cancel and destroyProgress are the places
     * that change it.
     */
    private ProgressDialog m_progress = null;
    private Disposable m_eventDisposable;
    /**
     * One observer per activity instance. Once disposed, or after onError, it delivers nothing
     * more.
     */
    protected DisposableObserver<Event> observer = new DisposableObserver<Event>() {
        @Override
        public void onNext(Event event) {
            // Events that arrive while the activity is finishing are dropped, not queued.
            if (!isFinishing()) {
                onEvent(event);
            }
        }

        @Override
        public void onError(Throwable e) {
            // The error is only printed, and after it the observer ends, so later events are not
            // delivered.
            System.out.println("GET ERROR " + e);
        }

        @Override
        public void onComplete() {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Subscribed once per onCreate and undone in onDestroy.
        EventBus.subscribe(observer);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Enabled only while this screen is in the foreground. onPause switches it off before the
        // superclass call.
        GlobalProgressDialog.enable(this, true);
    }

    @Override
    protected void onPause() {
        GlobalProgressDialog.enable(this, false);

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (observer != null) {
            // Unsubscribes from EventBus so events stop reaching a destroyed screen.
            observer.dispose();
        }

        // Closes any open dialog before the window goes away.
        destroyProgress();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        // A subclass returns true from onPreBackPressed to consume back and skip the default
        // finish.
        if (onPreBackPressed()) {
            return;
        }

        super.onBackPressed();
    }

    protected boolean onPreBackPressed() {
        return false;
    }

    protected void onEvent(Event event) {

    }

    protected void hideKeyboard() {
        View v = getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * An existing dialog is returned unchanged, and the message, cancelable and show arguments are
     * ignored. For example, createProgress("A", true, true) followed by createProgress("B", false,
     * true) returns the dialog still showing "A".
     */
    public synchronized ProgressDialog createProgress(String message, boolean cancelable, boolean show) {
        if (m_progress == null) {
            m_progress = new ProgressDialog(this);
            m_progress.setCancelable(cancelable);

            if (cancelable) {
                m_progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clearing the field first lets the next createProgress build a fresh
                        // dialog. Only after that does the subclass hook run.
                        m_progress = null;
                        onProgressCancelled();
                    }
                });
            }

            m_progress.setMessage(message);
            if (show) {
                m_progress.show();
            }
        }

        return m_progress;
    }

    public void progress(int progress) {
        // With no dialog this does nothing. Errors from setProgress are swallowed.
        try {
            if (m_progress != null) {
                m_progress.setProgress(progress);
            }
        } catch (Exception e) {

        }
    }

    public synchronized void destroyProgress() {
        if (m_progress != null) {
            // Dismiss errors are ignored, and the field is cleared either way.
            try {
                m_progress.dismiss();
            } catch (Exception e) {

            }
            m_progress = null;
        }
    }

    protected boolean isProgress() {
        return m_progress != null;
    }

    protected void onProgressCancelled() {

    }

    protected DbHelper getDbHelper() {
        return LibraryApplication.getInstance().getDbHelper();
    }

    public LibrarySettingsManager getLibrarySettingsManager() {
        return LibraryApplication.getInstance().getSettingsManager();
    }

    public FirebaseEventSender getFirebaseEventSender() {
        return LibraryApplication.getInstance().getFirebaseEventSender();
    }

    protected void openLastReadBook() {
        BookInfo bi = Utils.getLastReadBook();
        // This assumes a last-read book exists. The lists show their buttons only when one is
        // stored and downloaded.
        Intent intent = BookReadActivity.getStartIntent(this, bi, true);
        startActivity(intent);

        // The analytics event is sent after the reader is started, with the same BookInfo.
        getFirebaseEventSender().sendEventBookOpen(bi);
    }
}
