/*
 * Wraps each subclass layout in a navigation drawer with a header showing the signed-in user's
 * name, nick and avatar, a menu of sections, the app version and an optional update prompt.
 * setContentView inflates the drawer shell, puts the subclass layout into its content area, builds
 * the header and menu, registers for settings changes, then fills in the "new" badges, the avatar
 * and the user text. Picking most menu items closes the drawer and finishes this activity with a
 * result holding a numeric command, so the activity that started it chooses what to open next.
 * Changing the avatar goes from the header edit icon through a storage permission check and a
 * gallery pick to an upload, after which the avatar cache is cleared and the picture redrawn.
 */
package com.torbetia.alexandrov.library.activities;

import android.Manifest;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.api.call.UpdateUserApiCall;
import com.torbetia.alexandrov.library.api.model.User;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.manager.AvatarManager;
import com.torbetia.alexandrov.library.model.data.AppInfo;
import com.torbetia.alexandrov.library.utils.ContactUtils;
import com.torbetia.alexandrov.library.utils.ImageUtils;
import com.torbetia.alexandrov.library.utils.PermissionUtils;
import com.torbetia.alexandrov.library.utils.PlayMarketUtils;
import com.torbetia.alexandrov.library.utils.SoftUtils;
import com.torbetia.alexandrov.library.utils.ToastUtils;
import com.torbetia.alexandrov.library.utils.UserUtils;
import com.torbetia.alexandrov.library.widget.DrawerItem;

/**
 * Subclasses supply their layout through setContentView and the highlighted menu entry through
 * getMenuId.
 */
public abstract class SidePanelActivity extends TitlebarWallpaperActivity implements LibrarySettingsManager.ISettingsListener {

    DrawerLayout drawer;
    /**
     * Header views are found in initHeader, so they are null until setContentView has run.
     */
    ImageView ivPanelAvatar;
    ImageView ivPanelEdit;
    TextView tvPanelName;
    TextView tvPanelNick;
    FrameLayout flNotification;
    TextView tvBadge;

    DrawerItem diBookshelf;
    DrawerItem diLibrary;
    /**
     * Stays null when the fanfics item can't be found, and initMenu and updateNew skip it in that
     * case.
     */
    DrawerItem diFanfics = null;
    DrawerItem diBookmarks;
    DrawerItem diApplications;
    DrawerItem diAddBook;
    DrawerItem diSettings;
    DrawerItem diFaq;
    DrawerItem diContact;
    DrawerItem diProfile;

    @Override
    public void setContentView(int layoutResID) {

        // The given layout is not set directly: the drawer shell becomes the content view, and
        // layoutResID is inflated into its ll_content further down.
        super.setContentView(R.layout.activity_titlebar_sidepanel);

        drawer = findViewById(R.id.drawer_layout);
        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // Only the dragging state matters: the soft keyboard is closed as soon as the user
                // starts pulling the drawer, and other states are ignored.
                switch (newState) {
                    case DrawerLayout.STATE_DRAGGING:
                        hideKeyboard();
                        break;
                }
            }
        });

        LayoutInflater layoutInflater = getLayoutInflater();
        layoutInflater.inflate(R.layout.side_panel, drawer, true);

        LinearLayout llContent = findViewById(R.id.ll_content);
        // Passing llContent as root attaches the inflated subclass layout to it.
        layoutInflater.inflate(layoutResID, llContent);

        // Must run before the three update calls below, because they read the drawer items and
        // header views that initContentView looks up.
        initContentView(llContent);
        // Paired with the unregister in onDestroy, so the listener lives exactly as long as the
        // activity.
        getLibrarySettingsManager().registerSettingsListener(this);

        updateNew();
        updateAvatar();
        updateUser();
    }

    @Override
    protected void onDestroy() {
        getLibrarySettingsManager().unregisterSettingsListener(this);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshes the name, nick and edit icon each time the activity becomes visible, so they
        // match the current login state.
        updateUser();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results are handled, so a cancelled login or gallery pick leaves the
        // panel as it was.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // The login result refreshes both the avatar and the user text; the gallery pick
                // is started by selectAvatar.
                case RQ_CODE_LOGIN:
                    updateAvatar();
                    updateUser();
                    break;
                case RQ_CODE_GALLERY: // Image picked from the gallery.
                    // With ClipData only the first item is used, otherwise the single URI from
                    // getData. Any exception is printed and leaves photoPath null, which skips the
                    // upload.
                    String photoPath = null;

                    if (data != null) {
                        try {
                            if (data.getClipData() != null) {
                                ClipData clipData = data.getClipData();
                                if (clipData.getItemCount() > 0) {
                                    ClipData.Item item = clipData.getItemAt(0);
                                    photoPath = ImageUtils.getGalleryImageFilePath(this, item.getUri());
                                }
                            } else {
                                photoPath = ImageUtils.getGalleryImageFilePath(this, data.getData());
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (photoPath != null) {
                        uploadAvatar(photoPath);
                    }
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults);

        switch (requestCode) {
            case PERMISSION_RQ_CODE_GALLERY: {
                // An empty grantResults array means the request was cancelled, which is treated
                // the same as a denial.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(SidePanelActivity.this, R.string.warning_permission_load_data,
                            Toast.LENGTH_LONG)
                            .show();
                }
                else {
                    // Permission is now granted, so the gallery pick is retried. The request code
                    // passed is -1 rather than PERMISSION_RQ_CODE_GALLERY.
                    selectAvatar(-1);
                }
                break;
            }
        }
    }

    @Override
    protected boolean onPreBackPressed() {

        // The superclass handles the back press first. The drawer is closed only if nothing above
        // consumed the event, and true is returned when either one handled it.
        boolean isEvent = super.onPreBackPressed();

        if (!isEvent) {
            if (drawer.isDrawerOpen(Gravity.START)) {
                drawer.closeDrawer(Gravity.START);
                isEvent = true;
            }
        }

        return isEvent;
    }

    @Override
    protected void initTitlebarNavigation(Toolbar toolbar) {

        // Replaces the toolbar's navigation button with the menu icon, which hides the keyboard
        // and opens the drawer.
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        toolbar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideKeyboard();
                        drawer.openDrawer(Gravity.START);
                    }
                });
    }

    @Override
    public void onSettingChanged(String name) {
        // Only the two "new" flags affect the panel. updateNew changes views, so it is posted with
        // runOnUiThread in case the callback arrives off the UI thread.
        switch (name) {
            case "new_fanfics":
            case "new_books":
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateNew();
                    }
                });
                break;
        }
    }

    /**
     * Subclasses that override this must call super. Otherwise the drawer items stay null, and
     * updateNew, called right after, dereferences diLibrary.
     */
    protected void initContentView(LinearLayout llContent) {
        initHeader();
        initMenu();
        initVersionUpdate();
    }

    private void initHeader() {

        NavigationView navigationView = findViewById(R.id.navigation_view);
        // The panel header is the NavigationView's first header view, at index 0.
        View headerView = navigationView.getHeaderView(0);

        ivPanelAvatar = headerView.findViewById(R.id.iv_panel_avatar);
        tvPanelName = headerView.findViewById(R.id.tv_name);
        tvPanelName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        tvPanelName.setSingleLine(true);
        // A repeat limit of -1 scrolls the marquee without end, and setSelected(true) is needed
        // for the marquee to start.
        tvPanelName.setMarqueeRepeatLimit(-1);
        tvPanelName.setSelected(true);
        tvPanelNick = headerView.findViewById(R.id.tv_nick);
        tvPanelNick.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        tvPanelNick.setSingleLine(true);
        tvPanelNick.setMarqueeRepeatLimit(-1);
        tvPanelNick.setSelected(true);
        flNotification = headerView.findViewById(R.id.fl_notification);
        tvBadge = headerView.findViewById(R.id.tv_badge);
        ivPanelEdit = headerView.findViewById(R.id.iv_panel_edit);

        ivPanelEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This request code matches the permission result case in onRequestPermissionsResult.
                selectAvatar(PERMISSION_RQ_CODE_GALLERY);
            }
        });
    }

    private void initMenu() {

        // Each item is marked selected only when its id equals the subclass's menu id, which
        // highlights the current screen.
        int menuId = getMenuId();

        // Command codes sent back: bookshelf 4, library 2, fanfics 3, bookmarks 5, applications 1,
        // profile 8, settings 6, FAQ 7. Add-book only closes the drawer, and contact opens the
        // app's group link instead of finishing.
        diBookshelf = findViewById(R.id.di_bookshelf);
        diBookshelf.setSelected(menuId == R.id.di_bookshelf);
        diBookshelf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawer(Gravity.START);
                startCommandActivity(4);
            }
        });

        diLibrary = findViewById(R.id.di_library);
        diLibrary.setSelected(menuId == R.id.di_library);
        diLibrary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawer(Gravity.START);
                startCommandActivity(2);
            }
        });

        try {
            diFanfics = findViewById(R.id.di_fanfics);
        }
        catch (NoSuchFieldError e) {
            // The fanfics item id may be absent from the resources.
        }
        // When the lookup gave null, the fanfics item gets no selection state and no click
        // handler.
        if (diFanfics != null) {
            diFanfics.setSelected(menuId == R.id.di_fanfics);
            diFanfics.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawer.closeDrawer(Gravity.START);
                    startCommandActivity(3);
                }
            });
        }

        diBookmarks = findViewById(R.id.di_bookmarks);
        diBookmarks.setSelected(menuId == R.id.di_bookmarks);
        diBookmarks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawer(Gravity.START);
                startCommandActivity(5);
            }
        });

        diApplications = findViewById(R.id.di_applications);
        diApplications.setSelected(menuId == R.id.di_applications);
        diApplications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawer(Gravity.START);
                startCommandActivity(1);
            }
        });

        diProfile = findViewById(R.id.di_profile);
        diProfile.setSelected(menuId == R.id.di_profile);
        diProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawer(Gravity.START);
                startCommandActivity(8);
            }
        });

        diAddBook = findViewById(R.id.di_add_book);
        diAddBook.setSelected(menuId == R.id.di_add_book);
        diAddBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawer(Gravity.START);
            }
        });

        diSettings = findViewById(R.id.di_settings);
        diSettings.setSelected(menuId == R.id.di_settings);
        diSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawer(Gravity.START);
                startCommandActivity(6);
            }
        });

        diFaq = findViewById(R.id.di_faq);
        diFaq.setSelected(menuId == R.id.di_faq);
        diFaq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawer(Gravity.START);
                startCommandActivity(7);
            }
        });

        diContact = findViewById(R.id.di_contact);
        diContact.setSelected(menuId == R.id.di_contact);
        diContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawer(Gravity.START);
                ContactUtils.contactSocial(SidePanelActivity.this,
                        LibraryApplication.getInstance().getAppGroupLink());
            }
        });
    }

    /**
     * Hands the chosen command back to whichever activity started this one for a result, then
     * finishes. This method opens no screen itself.
     */
    private void startCommandActivity(int commandId) {

        Intent intent = new Intent();
        intent.putExtra("command", commandId);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void initVersionUpdate() {

        // The running version is always shown. The update block below needs an "app_info" object
        // saved in settings.
        String myVersion = LibraryApplication.getInstance().getAppVersionName();
        TextView tvVersion = findViewById(R.id.tv_version);
        tvVersion.setText(getString(R.string.side_panel_version, myVersion));

        final LibrarySettingsManager settingsManager = getLibrarySettingsManager();
        AppInfo appInfo = settingsManager.getObject("app_info", AppInfo.class);
        if (appInfo != null) {
            // The update row appears only when compareAppVersion(running, advertised) is negative,
            // i.e. the running version compares lower than the advertised one.
            if (SoftUtils.compareAppVersion(myVersion, appInfo.appUpdate.version) < 0) {
                LinearLayout llUpdate = findViewById(R.id.ll_update);
                llUpdate.setVisibility(View.VISIBLE);
                // The "new" marker appears once per advertised version. When nothing is stored, or
                // the stored version compares lower, the advertised version is saved and the
                // marker shown. On later starts the stored value equals it, so the marker stays
                // hidden until a newer version is advertised.
                String verAppUpdate = (String) settingsManager.get("sidepaneld_ver_app_update");
                if (verAppUpdate == null || SoftUtils.compareAppVersion(verAppUpdate, appInfo.appUpdate.version) < 0) {
                    settingsManager.set("sidepaneld_ver_app_update", appInfo.appUpdate.version);
                    ImageView tvUpdateNew = findViewById(R.id.tv_update_new);
                    tvUpdateNew.setVisibility(View.VISIBLE);
                }
                TextView tvUpdateDownload = findViewById(R.id.tv_update_download);
                tvUpdateDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // finishAffinity closes this activity and those below it in the task
                        // before the store listing is opened.
                        finishAffinity();
                        PlayMarketUtils.openPlayMarket(SidePanelActivity.this,
                                LibraryApplication.getInstance().getAppPackageName());
                    }
                });
            }
        }
    }

    private void updateNew() {
        LibrarySettingsManager settingsManager = getLibrarySettingsManager();
        // The Library badge follows "new_books", and the toolbar shows the badge icon when that
        // flag or the fanfics flag is set.
        boolean isNew = (boolean) settingsManager.get("new_books");

        diLibrary.setNew(isNew);
        boolean isShowInTitlebar = isNew;

        if (diFanfics != null) {
            // This flag is read only when the fanfics item exists, so with no such item only
            // "new_books" can raise the toolbar badge.
            boolean isNewFic = (boolean) settingsManager.get("new_fanfics");
            diFanfics.setNew(isNewFic);
            isShowInTitlebar |= isNewFic;
        }

        Drawable menuDrawable = AppCompatResources.getDrawable(this, R.drawable.ic_menu);
        Drawable[] layerDrawables = new Drawable[2];
        layerDrawables[0] = menuDrawable;
        layerDrawables[1] = AppCompatResources.getDrawable(this, R.drawable.ic_menu_new);

        // Layer 0 is drawn first, so ic_menu_new is drawn on top of the plain menu icon.
        LayerDrawable layerDrawable = new LayerDrawable(layerDrawables);

        // The icon is set again on every call, so it follows the flags in both directions,
        // including back to the plain icon.
        titleBar.setNavigationIcon(isShowInTitlebar ? layerDrawable : menuDrawable);
    }

    protected void updateAvatar() {
        if (ivPanelAvatar != null) {
            // Before the first layout pass the width is 0. In that case the avatar waits for the
            // first layout change, removes the listener so it runs only once, and uses the
            // laid-out width (right minus left) as the bitmap size.
            int avatarLayoutSize = ivPanelAvatar.getWidth();
            if (avatarLayoutSize > 0) {
                updatePanelAvatar(avatarLayoutSize);
            }
            else {
                ivPanelAvatar.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        v.removeOnLayoutChangeListener(this);
                        updatePanelAvatar(right - left);
                    }
                });
            }
        }
    }

    protected void updateUser() {
        // The edit icon is shown only for a logged-in user, which keeps the avatar upload behind a
        // user id.
        if (UserUtils.isLoggedIn()) {
            User user = UserUtils.getUser();
            tvPanelName.setText(user.name);
            tvPanelNick.setText(user.nick);
            ivPanelEdit.setVisibility(View.VISIBLE);
        }
        else {
            tvPanelName.setText(getString(R.string.anonymous_user));
            tvPanelNick.setText(null);
            ivPanelEdit.setVisibility(View.GONE);
        }
    }

    protected abstract int getMenuId();

    private void updatePanelAvatar(int avatarLayoutSize) {
        if (UserUtils.isLoggedIn()) {
            User user = UserUtils.getUser();
            // Requests a square bitmap of the view's width for the user's nick and avatar URL. A
            // result that arrives while the activity is finishing is dropped, and a failure falls
            // back to the anonymous picture.
            AvatarManager.with(this).f0r(user.nick).size(avatarLayoutSize).from(user.avatarUrl).into(new AvatarManager.AvatarListener() {
                @Override
                public void onAvatarCreated(Bitmap avatar) {
                    if (!isFinishing()) {
                        if (ivPanelAvatar != null) {
                            ivPanelAvatar.setImageBitmap(avatar);
                        }
                    }
                }

                @Override
                public void onAvatarCreateFail() {
                    if (ivPanelAvatar != null) {
                        ivPanelAvatar.setImageResource(R.drawable.avatar_anonymous_user);
                    }
                }
            });
        }
        else {
            ivPanelAvatar.setImageResource(R.drawable.avatar_anonymous_user);
        }
    }

    protected void selectAvatar(int requestCode) {
        // The gallery opens right away only when acquirePermission reports Granted. Otherwise the
        // answer comes back later through onRequestPermissionsResult under the given request code.
        if (PermissionUtils.acquirePermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                requestCode) == PermissionUtils.AcquirePermissionResult.Granted) {
            ImageUtils.selectGalleryImage(this, RQ_CODE_GALLERY);
        }
    }

    private void uploadAvatar(String photoPath) {

        // Uploads the picked file for the current user. On success the avatar cache is cleared so
        // that updateAvatar builds a fresh bitmap, and on failure the call's error is shown as a
        // long toast.
        new UpdateUserApiCall(UserUtils.getUser().id, photoPath) {
            @Override
            protected void end() {

                super.end();

                if (isSuccess()) {
                    AvatarManager.getInstance().cleanCache();
                    SidePanelActivity.this.updateAvatar();
                }
                else {
                    ToastUtils.showToast(SidePanelActivity.this, getError(), Toast.LENGTH_LONG);
                }
            }
        }.execute();
    }
}
