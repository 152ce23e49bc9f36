/*
 * Adds a toolbar title bar above the wallpaper activity's content. After the layout is set, the
 * bar layout is inflated into the ll_content container and moved to be its first child. It is then
 * installed as the support action bar with an empty built-in title and a back arrow, and its own
 * TextView takes the title text. Subclasses must call setContentView before setTitlebarTitle,
 * because the title view is only looked up there.
 */
package com.torbetia.alexandrov.library.activities;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.torbetia.alexandrov.library.R;

public class TitlebarWallpaperActivity extends WallpaperActivity {

    Toolbar titleBar;
    protected TextView m_tvTitle;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        LinearLayout llContent = findViewById(R.id.ll_content);
        // Inflating with a root attaches the bar layout to llContent and returns that root, so
        // titleBarContainer is llContent itself.
        LinearLayout titleBarContainer = (LinearLayout) getLayoutInflater().inflate(getTitleBarResId(), llContent);

        titleBar = titleBarContainer.findViewById(R.id.titlebar);
        // Inflating into a root appends the bar after the existing content, so it is moved to
        // index 0 to sit above it.
        if(titleBarContainer.getChildAt(0) != titleBar) {
            titleBarContainer.removeView(titleBar);
            titleBarContainer.addView(titleBar, 0);
        }

        m_tvTitle = titleBar.findViewById(R.id.tv_titlebar_title);

        setSupportActionBar(titleBar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            // The built-in title is cleared so it does not show next to tv_titlebar_title.
            actionBar.setTitle("");
        }

        initTitlebarNavigation(titleBar);
    }

    protected void initTitlebarNavigation(Toolbar toolbar) {
        toolbar.setNavigationIcon(R.drawable.ic_navigate_before_white_24px);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    protected void setTitlebarTitle(int titleId) {
        m_tvTitle.setText(titleId);
    }

    protected void setTitlebarTitle(String title) {
        m_tvTitle.setText(title);
    }

    /**
     * Subclasses may return another bar layout, but it must contain views with the ids titlebar
     * and tv_titlebar_title.
     */
    protected int getTitleBarResId() {
        return R.layout.titlebar;
    }
}
