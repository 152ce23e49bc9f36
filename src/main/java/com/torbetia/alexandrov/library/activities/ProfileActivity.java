/*
 * Shows the profile of the signed-in user, or of an anonymous guest, with name, nick, avatar and a
 * statistics list read from the local database. The superclass calls the hooks in turn:
 * initContentView binds the views and the list, and updateAvatar and updateUser fill them in. The
 * adapter is created in onCreate before setContentView, so it is ready whenever initContentView
 * attaches it to the list. The avatar is requested at the image view's laid-out size, and the
 * request waits for a layout pass if the view has not been measured yet.
 */
package com.torbetia.alexandrov.library.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.activities.authorization.LoginActivity;
import com.torbetia.alexandrov.library.adapters.profile.StatisticsProfileAdapter;
import com.torbetia.alexandrov.library.api.model.User;
import com.torbetia.alexandrov.library.db.StatisticsDbHelper;
import com.torbetia.alexandrov.library.manager.AvatarManager;
import com.torbetia.alexandrov.library.model.Statistics;
import com.torbetia.alexandrov.library.utils.UserUtils;
import com.torbetia.alexandrov.library.widget.button.ActionButtonWidget;

public class ProfileActivity extends SidePanelActivity {

    ImageView ivAvatar;
    ImageView ivEdit;
    TextView tvName;
    TextView tvNick;
    ActionButtonWidget btnLogin;

    /**
     * Single adapter for the statistics list; each updateUser call replaces its data rather than
     * creating a new adapter.
     */
    private StatisticsProfileAdapter m_adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // create adapter
        m_adapter = new StatisticsProfileAdapter();

        setContentView(R.layout.content_profile);
        setTitlebarTitle(R.string.title_profile);
    }

    @Override
    protected void initContentView(LinearLayout root) {
        super.initContentView(root);

        // init views
        ivAvatar = (ImageView)root.findViewById(R.id.iv_avatar);
        ivEdit = (ImageView)root.findViewById(R.id.iv_edit);
        // The edit icon is visible only to signed-in users, because updateUser hides it otherwise,
        // so the gallery picker is only reached with a logged-in account.
        ivEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAvatar(PERMISSION_RQ_CODE_GALLERY);
            }
        });

        tvName = (TextView)root.findViewById(R.id.tv_name);
        tvNick = (TextView)root.findViewById(R.id.tv_nick);

        btnLogin = (ActionButtonWidget)root.findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = LoginActivity.getStartIntent(ProfileActivity.this);
                // The login result returns under RQ_CODE_LOGIN, a request code inherited from the
                // superclass; this class does not handle that result itself.
                startActivityForResult(intent, RQ_CODE_LOGIN);
            }
        });

        RecyclerView rvList = (RecyclerView)root.findViewById(R.id.rv_list);
        rvList.setVerticalScrollBarEnabled(false);
        rvList.setLayoutManager(new LinearLayoutManager(this));
        rvList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Adds a bottom gap under every item except the last: with 4 items, positions 0 to
                // 2 get the margin and position 3 gets none, so the list does not end with extra
                // space.
                int count = state.getItemCount();
                if(parent.getChildAdapterPosition(view) < count - 1) {
                    outRect.set(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.dimenItemProfileStatisticsMargin));
                }
            }
        });
        rvList.setAdapter(m_adapter);
    }

    @Override
    protected void updateAvatar() {
        super.updateAvatar();

        // Skips the work when the image view has not been bound yet.
        if(ivAvatar != null) {
            // get avatar size
            int width = ivAvatar.getWidth();
            // A width of zero means the view has not been laid out, so the size is taken from its
            // first layout pass instead.
            if(width > 0) {
                // update avatar
                updateAvatar(width);
            } else {
                // listen for view width
                ivAvatar.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // The listener removes itself first, so the avatar is requested once
                        // rather than on every later layout change.
                        v.removeOnLayoutChangeListener(this);
                        // Uses the laid-out height as the avatar size.
                        updateAvatar(bottom - top);
                    }
                });
            }
        }
    }

    @Override
    protected void updateUser() {
        super.updateUser();

        Statistics statistics;
        if(UserUtils.isLoggedIn()) {
            User user = UserUtils.getUser();
            tvName.setText(user.name);
            tvNick.setText(user.nick);
            ivEdit.setVisibility(View.VISIBLE);
            tvNick.setVisibility(View.VISIBLE);
            btnLogin.setVisibility(View.GONE);

            // Statistics are looked up by a key object built from the nick, while the guest branch
            // passes a key built without arguments, so guest and user statistics are read
            // separately.
            statistics = new StatisticsDbHelper().get(new Statistics(user.nick));
        } else {
            tvName.setText(getString(R.string.anonymous_user));
            ivEdit.setVisibility(View.GONE);
            tvNick.setVisibility(View.GONE);
            btnLogin.setVisibility(View.VISIBLE);

            statistics = new StatisticsDbHelper().get(new Statistics());
        }

        m_adapter.setStatistics(statistics);
    }

    /**
     * Loads the signed-in user's avatar from its URL at the given pixel size, or shows the
     * anonymous image for guests and on load failure.
     */
    private void updateAvatar(int size) {
        if(UserUtils.isLoggedIn()) {
            User user = UserUtils.getUser();
            AvatarManager.with(this)
                    .f0r(user.nick)
                    .size(size)
                    .from(user.avatarUrl)
                    .into(new AvatarManager.AvatarListener() {
                @Override
                public void onAvatarCreated(Bitmap avatar) {
                    // Drops a result that arrives while the activity is finishing.
                    if(!isFinishing() && ivAvatar != null) {
                        ivAvatar.setImageBitmap(avatar);
                    }
                }

                @Override
                public void onAvatarCreateFail() {
                    if(ivAvatar != null) {
                        ivAvatar.setImageResource(R.drawable.avatar_anonymous_user);
                    }
                }
            });
        } else {
            // No null check here: both callers run only after updateAvatar has confirmed that
            // ivAvatar is bound.
            ivAvatar.setImageResource(R.drawable.avatar_anonymous_user);
        }
    }

    @Override
    protected int getMenuId() {
        return R.id.di_profile;
    }
}
