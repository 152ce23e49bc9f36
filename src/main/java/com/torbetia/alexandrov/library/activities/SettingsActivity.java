/*
 * Settings screen for storage location, promo transfer, contact, deleting downloaded books and the
 * privacy policy. Moving and deleting books run as background tasks over the downloaded books from
 * the local book database. The activity is the listener for both tasks and mirrors their progress
 * in a horizontal progress dialog. m_progressMax is set to the number of collected books just
 * before a task starts, and the task's begin callback reads it to size the dialog, so it must be
 * assigned before execute. No task starts when no book is downloaded.
 */
package com.torbetia.alexandrov.library.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.model.data.AppInfo;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;
import com.torbetia.alexandrov.library.tasks.BooksDeleteTask;
import com.torbetia.alexandrov.library.tasks.BooksFilesMoveTask;
import com.torbetia.alexandrov.library.utils.BookUtils;
import com.torbetia.alexandrov.library.utils.ContactUtils;
import com.torbetia.alexandrov.library.utils.SoftUtils;
import com.torbetia.alexandrov.library.widget.control.ButtonControl;
import com.torbetia.alexandrov.library.widget.control.CheckControl;
import com.torbetia.alexandrov.library.widget.control.SingleControl;

public class SettingsActivity extends SidePanelActivity
        implements BooksFilesMoveTask.IBooksFilesMoveListener, BooksDeleteTask.IBooksDeleteListener {

    /**
     * Book count for the task that is running, shared between the method that starts the task and
     * its begin callback; it is overwritten on each start.
     */
    private int m_progressMax;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_settings);
        setTitlebarTitle(R.string.title_settings);

        // memory
        CheckControl ccUseExternalMemory = (CheckControl)findViewById(R.id.fc_use_external_memory);
        ccUseExternalMemory.setListener(new SingleControl.ISingleControlListener() {
            @Override
            public void onControlClick(SingleControl control) {
                // The control's state after the click picks the direction: checked moves files to
                // external memory, and unchecked moves them back to internal memory.
                boolean use = ((CheckControl)control).isChecked();
                moveAllBooksFiles(use);
            }
        });

        // promo
        ButtonControl bcPromoTransfer = (ButtonControl)findViewById(R.id.bc_promo_transfer);
        // Devices that are already promoted see the transfer label; all others keep the label from
        // the layout.
        if(getLibrarySettingsManager().get("promoted", false)) {
            String enterCode = getString(R.string.settings_promo_transfer);
            bcPromoTransfer.setText(enterCode);
        }

        bcPromoTransfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, PromotionActivity.class);
                startActivityForResult(intent, 1);
            }
        });

        // contact
        ButtonControl bcContact = (ButtonControl)findViewById(R.id.bc_contact);
        bcContact.setListener(new SingleControl.ISingleControlListener() {
            @Override
            public void onControlClick(SingleControl control) {
                String link = LibraryApplication.getInstance().getContactLink();
                ContactUtils.showContactDialog(SettingsActivity.this, link);
            }
        });

        // delete all books
        ButtonControl bcDeleteAllBooks = (ButtonControl)findViewById(R.id.bc_delete_all_books);
        bcDeleteAllBooks.setListener(new SingleControl.ISingleControlListener() {
            @Override
            public void onControlClick(SingleControl control) {
                // Deletion asks for confirmation first; only OK starts deleteAllBooks.
                AlertDialog.Builder dialog = new AlertDialog.Builder(SettingsActivity.this);
                dialog.setMessage(R.string.delete_all_books_confirm);
                dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteAllBooks();
                    }
                });
                dialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.create().show();
            }
        });

        // privacy policy
        ButtonControl bcPrivacyPolicy = (ButtonControl)findViewById(R.id.bc_privacy_policy);
        bcPrivacyPolicy.setListener(new SingleControl.ISingleControlListener() {
            @Override
            public void onControlClick(SingleControl control) {
                openPrivacyPolicy();
            }
        });
    }

    @Override
    protected int getMenuId() {
        return R.id.di_settings;
    }

    @Override
    public void onBooksFilesMoveBegin(boolean toExternal) {
        String title;
        if(toExternal) {
            title = getResources().getString(R.string.move_books_files_to_external_title);
        } else {
            title = getResources().getString(R.string.move_books_files_to_internal_title);
        }

        ProgressDialog progressDialog = createProgress(title, false, false);
        // Max comes from m_progressMax: with 5 downloaded books, the bar runs from 0 to 5 as
        // onBookFilesMoved reports counts.
        progressDialog.setMax(m_progressMax);
        progressDialog.setProgress(0);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();
    }

    @Override
    public void onBookFilesMoved(int completed, BookInfo book) {
        // completed is a running count, so it is applied as absolute progress: after the third
        // book the bar shows 3 of m_progressMax.
        progress(completed);
    }

    @Override
    public void onBooksFilesMoveEnd(String error) {
        destroyProgress();

        // A null or empty error means success; otherwise the task's message is appended to a
        // localized prefix.
        if(error != null && !error.isEmpty()) {
            String errorText = getString(R.string.move_books_files_error) + error;
            Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBooksDeleteBegin() {
        String title = getResources().getString(R.string.delete_books_title);

        ProgressDialog progressDialog = createProgress(title, true, false);
        progressDialog.setMax(m_progressMax);
        progressDialog.setProgress(0);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();
    }

    @Override
    public void onBookDeleted(int completed, BookInfo book) {
        progress(completed);
    }

    @Override
    public void onBooksDeleteEnd(String error) {
        destroyProgress();

        if(error != null && !error.isEmpty()) {
            String errorText = getString(R.string.delete_books_error) + error;
            Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * With no error, the toast reports how many books were deleted before the cancel, formatted
     * into delete_books_progress; an error text replaces that message.
     */
    @Override
    public void onBooksDeleteCancel(int completed, String error) {
        destroyProgress();

        String text;
        if(error == null) {
            text = getString(R.string.delete_books_progress, completed);
        } else {
            text = error;
        }

        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Collects only the books that BookUtils reports as downloaded and passes them, as one array,
     * to the move task.
     */
    private void moveAllBooksFiles(boolean toExternal) {
        BookInfoDbHelper dbHelper = new BookInfoDbHelper();
        BookInfoArray books = new BookInfoArray();
        for(BookInfo book : dbHelper.getAll()) {
            if(BookUtils.isBookDownloaded(book)) {
                books.add(book);
            }
        }

        m_progressMax = books.size();
        // With zero downloaded books no task runs, so no begin callback fires and no progress
        // dialog appears.
        if(m_progressMax > 0) {
            new BooksFilesMoveTask(toExternal, this).execute(books);
        }
    }

    /**
     * Like the move path, only downloaded books are passed to the task; database entries without
     * downloaded files are left out.
     */
    private void deleteAllBooks() {
        BookInfoDbHelper dbHelper = new BookInfoDbHelper();
        BookInfoArray books = new BookInfoArray();
        for(BookInfo book : dbHelper.getAll()) {
            if(BookUtils.isBookDownloaded(book)) {
                books.add(book);
            }
        }

        m_progressMax = books.size();
        if(m_progressMax > 0) {
            new BooksDeleteTask(this).execute(books);
        }
    }

    private void openPrivacyPolicy() {
        // The policy URI comes from the stored app_info object; TextUtils.isEmpty treats both null
        // and empty as missing, and in that case the bundled URI string is used.
        AppInfo appInfo = getLibrarySettingsManager().getObject("app_info", AppInfo.class, true);

        String policy;
        if(TextUtils.isEmpty(appInfo.policy)) {
            policy =  getString(R.string.uri_privacy_policy);
        } else {
            policy = appInfo.policy;
        }

        SoftUtils.openUri(this, policy);
    }
}
