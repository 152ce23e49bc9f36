package com.torbetia.alexandrov.library.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.manager.StyleManager;

/**
 * Item of the side panel: icon, title and a "new" badge.
 */
public class DrawerItem extends LinearLayout {
    private final View vNew;

    public DrawerItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // The item's own orientation and gravity are set before inflating, so the icon, title and
        // badge lie in one vertically centred row.
        LayoutInflater.from(context).inflate(R.layout.widget_drawer_item, this, true);

        ImageView ivIcon = findViewById(R.id.iv_drawer_icon);
        TextView tvText = findViewById(R.id.tv_drawer_text);
        vNew = findViewById(R.id.v_drawer_new);

        // Reads android:text and android:src from the layout tag. The typed array is recycled once
        // both are read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DrawerItem);
        tvText.setText(a.getText(R.styleable.DrawerItem_android_text));
        ivIcon.setImageDrawable(a.getDrawable(R.styleable.DrawerItem_android_src));
        a.recycle();

        tvText.setTypeface(StyleManager.getInstance(context).getTypeface(StyleManager.FONT_ID_CONTROL));
        // The item takes presses and clicks even though it sets no click listener itself.
        setClickable(true);
    }

    /**
     * GONE lets the badge give up its space when hidden.
     */
    public void setNew(boolean isNew) {
        vNew.setVisibility(isNew ? View.VISIBLE : View.GONE);
    }
}
