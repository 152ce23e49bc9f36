/*
 * Shows the main menu of six labelled tiles, each opening a screen, plus badges that appear when
 * new applications, books or fanfics are found. onCreate styles the labels, wires each tile to its
 * click handler and starts three download tasks through AppDataEngine. Their results come back
 * through onEvent, which shows or hides the matching badge. parseIntent turns an integer "command"
 * extra into m_startIntent, a field inherited from MainMenuActivity. Tapping a tile briefly
 * recolours its label through push, and the three online screens open only after
 * checkInternetConnected passes.
 */
package com.torbetia.alexandrov.app.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbetia.alexandrov.app.content.SettingsManager;
import com.torbetia.alexandrov.app.data.AppDataEngine;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.activities.ApplicationsListActivity;
import com.torbetia.alexandrov.library.activities.BookmarksListActivity;
import com.torbetia.alexandrov.library.activities.BookshelfActivity;
import com.torbetia.alexandrov.library.activities.MainMenuActivity;
import com.torbetia.alexandrov.library.activities.SettingsActivity;
import com.torbetia.alexandrov.library.data.DataTaskData;
import com.torbetia.alexandrov.library.events.ApplicationEvent;
import com.torbetia.alexandrov.library.events.BookInfoEvent;
import com.torbetia.alexandrov.library.events.Event;
import com.torbetia.alexandrov.library.manager.NetworkManager;
import com.torbetia.alexandrov.library.manager.StyleManager;

public class MainActivity extends MainMenuActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        StyleManager styleManager = StyleManager.getInstance(this);
        // One typeface is fetched once and reused for all six labels.
        final Typeface typeface = styleManager.getTypeface(StyleManager.FONT_ID_FORM_FIELD);

        ((TextView)findViewById(R.id.tv_book_apps)).setTypeface(typeface);
        ((TextView)findViewById(R.id.tv_library)).setTypeface(typeface);
        ((TextView)findViewById(R.id.tv_fanfics)).setTypeface(typeface);
        ((TextView)findViewById(R.id.tv_bookshelf)).setTypeface(typeface);
        ((TextView)findViewById(R.id.tv_bookmarks)).setTypeface(typeface);
        ((TextView)findViewById(R.id.tv_settings)).setTypeface(typeface);

        ((LinearLayout)findViewById(R.id.ll_book_apps)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAppsClick(v);
            }
        });

        ((LinearLayout)findViewById(R.id.ll_library)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLibraryClick(v);
            }
        });

        ((LinearLayout)findViewById(R.id.ll_fanfics)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFanficsClick(v);
            }
        });

        ((LinearLayout)findViewById(R.id.ll_bookshelf)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBookshelfClick(v);
            }
        });

        ((LinearLayout)findViewById(R.id.ll_bookmarks)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBookmarksClick(v);
            }
        });

        ((LinearLayout)findViewById(R.id.ll_settings)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSettingsClick(v);
            }
        });

        // These three tasks start every time the activity is created; their results arrive later
        // through onEvent.
        AppDataEngine.startDataTask(new DataTaskData(DataTaskData.TaskType.DownloadApplications));
        AppDataEngine.startDataTask(new DataTaskData(DataTaskData.TaskType.DownloadBooks));
        AppDataEngine.startDataTask(new DataTaskData(DataTaskData.TaskType.DownloadFanfics));
    }

    @Override
    public void onEvent(Event event) {
        // The base class handles the event first, then the badge logic below runs.
        super.onEvent(event);

        // Other task types pass through the switch untouched. Each cast relies on the event class
        // matching the task type: DownloadApplications must deliver an ApplicationEvent and both
        // book downloads a BookInfoEvent, otherwise a ClassCastException is thrown.
        switch(event.getTaskType()) {
            case DownloadApplications:
                ApplicationEvent appEvent = (ApplicationEvent)event;

                // GONE rather than INVISIBLE, so a hidden badge takes no layout space.
                findViewById(R.id.iv_new_apps).setVisibility(appEvent.newApps ? View.VISIBLE : View.GONE);
                break;
            case DownloadBooks:
                BookInfoEvent bookInfoEvent = (BookInfoEvent)event;

                findViewById(R.id.iv_new_books).setVisibility(bookInfoEvent.newBooks ? View.VISIBLE : View.GONE);
                break;
            // Fanfic results reuse BookInfoEvent, so newBooks here flags new fanfics.
            case DownloadFanfics:
                BookInfoEvent fanficsEvent = (BookInfoEvent)event;

                findViewById(R.id.iv_new_fanfics).setVisibility(fanficsEvent.newBooks ? View.VISIBLE : View.GONE);
                break;
        }
    }

    @Override
    protected void parseIntent(Intent intent) {
        // A missing extra yields 0, which falls to the default branch.
        int command = intent.getIntExtra("command", 0);

        // For example, command 3 sets FanficsActivity as the start screen, while command 5 or 0 is
        // passed to the base class.
        switch(command) {
            case 2:
                m_startIntent = new Intent(this, LibraryActivity.class);
                break;
            case 4:
                m_startIntent = new Intent(this, BookshelfActivity.class);
                break;
            case 3:
                m_startIntent = new Intent(this, FanficsActivity.class);
                break;
            case 7:
                m_startIntent = new Intent(this, FaqActivity.class);
                break;
            default:
                super.parseIntent(intent);
                break;
        }

        // The command is stored after every parse, including values handled by the base class.
        SettingsManager settingsManager = SettingsManager.getInstance(this);
        settingsManager.set("previous_command", command);
    }

    public void onAppsClick(View view) {
        // A null view skips the label flash, so the handler can also be called from code.
        if (view != null) {
            push((TextView)findViewById(R.id.tv_book_apps));
        }

        // When offline, the dialog is shown and the screen is not opened.
        if (checkInternetConnected()) {
            startActivityForResult(new Intent(this, ApplicationsListActivity.class), 0);
        }
    }

    public void onLibraryClick(View view) {
        if (view != null) {
            push((TextView)findViewById(R.id.tv_library));
        }

        if (checkInternetConnected()) {
            startActivityForResult(new Intent(this, LibraryActivity.class), 0);
        }
    }

    public void onFanficsClick(View view) {
        if (view != null) {
            push((TextView)findViewById(R.id.tv_fanfics));
        }

        if (checkInternetConnected()) {
            startActivityForResult(new Intent(this, FanficsActivity.class), 0);
        }
    }

    /**
     * Bookshelf, bookmarks and settings open without any network check.
     */
    public void onBookshelfClick(View view) {
        if (view != null) {
            push((TextView)findViewById(R.id.tv_bookshelf));
        }

        startActivityForResult(new Intent(this, BookshelfActivity.class), 0);
    }

    public void onBookmarksClick(View view) {
        if (view != null) {
            push((TextView)findViewById(R.id.tv_bookmarks));
        }

        startActivityForResult(new Intent(this, BookmarksListActivity.class), 0);
    }

    public void onSettingsClick(View view) {
        if (view != null) {
            push((TextView)findViewById(R.id.tv_settings));
        }

        startActivityForResult(new Intent(this, SettingsActivity.class), 0);
    }

    /**
     * Sets the selected colour, then restores the normal menu colour 200 ms later.
     */
    protected void push(final TextView textView) {
        textView.setTextColor(getResources().getColor(R.color.menuMainSelectedText));

        // The no-argument Handler binds to the calling thread's looper, which is the UI thread
        // when called from the click handlers. runOnUiThread then runs the inner block at once.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        textView.setTextColor(getResources().getColor(R.color.menuMainText));
                    }
                });
            }
        }, 200);
    }

    /**
     * Returns the current network state and, when disconnected, also shows an error dialog before
     * returning false.
     */
    protected boolean checkInternetConnected() {
        NetworkManager networkManager = NetworkManager.getInstance();
        boolean networkConnected = networkManager.isNetworkConnected(this);

        if (!networkConnected) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(R.string.message_internet_error);
            // Cancelable lets back or an outside tap close the dialog; both the button and the
            // cancel path dismiss it.
            builder.setCancelable(true);
            builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id){
                    dialog.dismiss();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();

            return false;
        } else {
            return true;
        }
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing MainActivity in the task.
     * The command is stored under the same "command" key that parseIntent reads.
     */
    public static Intent getStartIntent(Context context, int command) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("command", command);

        return intent;
    }
}
