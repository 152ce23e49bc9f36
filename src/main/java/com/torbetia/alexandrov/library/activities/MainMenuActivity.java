/*
 * Acts as a launcher for another screen chosen by the int extra "command". parseIntent maps the
 * command to m_startIntent, and each onResume starts that screen for a result or, with none set,
 * closes the whole task with finishAffinity. A RESULT_OK reply is parsed as a new command, so the
 * child can chain to another screen; any other result clears the target, and the next resume
 * closes the app. The main ad group is pushed on create and popped on destroy.
 */
package com.torbetia.alexandrov.library.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.ad.LibraryChannelAdManager;
import com.squareup.picasso.RequestCreator;

/**
 * Abstract main menu screen.
 */
abstract public class MainMenuActivity extends WallpaperActivity {
    public static final String INTENT_EXTRA_COMMAND = "command";

    protected Intent m_startIntent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launch intent is parsed only when no target is set yet.
        if (m_startIntent == null) {
            parseIntent(getIntent());
        }
        LibraryApplication.getChannelAdManager().pushActiveGroup(LibraryChannelAdManager.GROUP_MAIN);
    }

    @Override
    protected void onDestroy() {
        LibraryChannelAdManager adManager = LibraryApplication.getChannelAdManager();
        adManager.stopPeriodical();
        // Pops the group pushed in onCreate, after stopping periodic ads.
        adManager.popActiveGroup(LibraryChannelAdManager.GROUP_MAIN);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (m_startIntent != null) {
            startActivityForResult(m_startIntent, 0);
        } else {
            finishAffinity();
        }
    }

    @Override
    protected RequestCreator transformWallpaper(RequestCreator requestCreator) {
        return requestCreator;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        parseIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == Activity.RESULT_OK) {
            parseIntent(intent);
        } else {
            m_startIntent = null;
        }
    }

    protected void parseIntent(Intent intent) {
        // A missing extra reads as 0 and, like any unmapped value, leaves no target. Example:
        // command 5 targets BookmarksListActivity, while 0 makes the next onResume call
        // finishAffinity.
        switch (intent.getIntExtra(INTENT_EXTRA_COMMAND, 0)) {
            case 1:
                m_startIntent = new Intent(this, ApplicationsListActivity.class);
                break;
            case 8:
                m_startIntent = new Intent(this, ProfileActivity.class);
                break;
            case 5:
                m_startIntent = new Intent(this, BookmarksListActivity.class);
                break;
            case 6:
                m_startIntent = new Intent(this, SettingsActivity.class);
                break;
            default:
                m_startIntent = null;
                break;
        }
    }
}
