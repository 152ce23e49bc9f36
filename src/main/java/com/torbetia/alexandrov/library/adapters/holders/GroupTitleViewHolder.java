/*
 * Binds a group title row: the title text, an arrow that points right or down to show whether the
 * group is open, and a short press flash. The holder keeps no expanded state. The owner calls
 * setContent, onExpanded and onCollapsed to redraw the arrow, and onClick only gives visual
 * feedback.
 */
package com.torbetia.alexandrov.library.adapters.holders;

import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.fragments.book.ListFragment;
import com.torbetia.alexandrov.library.utils.WidgetUtils;

public class GroupTitleViewHolder {
    private LinearLayout llItem;
    private TextView tvName;
    private ImageView ivArrow;
    private int m_colorBack;

    public GroupTitleViewHolder(ListFragment fragment, View view, Typeface typeface, boolean leftPadding) {
        llItem = view.findViewById(R.id.ll_item);
        tvName = view.findViewById(R.id.tv_name);
        ivArrow = view.findViewById(R.id.iv_arrow);
        // Read before any press so that onClick can put it back after the 200 ms flash.
        m_colorBack = WidgetUtils.getBackgroundColor(llItem);

        tvName.setTypeface(typeface);
        if(leftPadding){
            int padding = fragment.getResources().getDimensionPixelSize(R.dimen.itemGroupTitlePadding);
            // Only the left padding is set, and top, right and bottom become 0.
            tvName.setPadding(padding, 0, 0, 0);
        }

        // A marquee scrolls only on a single-line view that is selected. A repeat limit of -1
        // makes it scroll without end.
        tvName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        tvName.setSingleLine(true);
        tvName.setMarqueeRepeatLimit(-1);
        tvName.setSelected(true);
    }

    public void setContent(String title, boolean expanded) {
        tvName.setText(title);
        if(expanded){
            onExpanded();
        }else{
            onCollapsed();
        }
    }

    public void onClick(View view){
        llItem.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.itemBackPushedV0));
        new Handler().postDelayed(new Runnable() {
            public void run() {
                llItem.setBackgroundColor(m_colorBack);
            }
        }, 200);
    }

    public void onExpanded(){
        ivArrow.setImageResource(R.drawable.ic_keyboard_arrow_down_white_36dp);
    }

    public void onCollapsed(){
        ivArrow.setImageResource(R.drawable.ic_keyboard_arrow_right_white_36dp);
    }
}
