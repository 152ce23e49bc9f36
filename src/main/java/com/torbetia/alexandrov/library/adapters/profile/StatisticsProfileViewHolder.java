/*
 * Fills one statistics row: setContent picks a title, icon, background and formatted value for the
 * given StatisticsType and writes them into the three views looked up once in the constructor.
 * Both the rate and time rows treat readTime as seconds.
 */
package com.torbetia.alexandrov.library.adapters.profile;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.model.Statistics;

public class StatisticsProfileViewHolder extends RecyclerView.ViewHolder {
    TextView tvTitle;
    TextView tvValue;
    ImageView ivIcon;

    public StatisticsProfileViewHolder(View itemView) {
        super(itemView);

        tvTitle = itemView.findViewById(R.id.tv_title);
        tvValue = itemView.findViewById(R.id.tv_value);
        ivIcon = itemView.findViewById(R.id.iv_icon);
    }

    public void setContent(Statistics statistics, StatisticsType type) {
        String title = "";
        String value = "";
        int icon = 0;
        int background = 0;

        // Strings are resolved through the application instance rather than the item view's
        // context.
        Context context = LibraryApplication.getInstance();
        switch (type) {
            case ReadBooks:
                title = context.getString(R.string.profile_statistics_read_books_title);
                icon = R.drawable.profile_read_books;
                // Backgrounds alternate odd and even in enum order, so row positions 0 to 3 get
                // odd, even, odd, even.
                background = R.drawable.profile_icon_back_odd;
                value = context.getString(R.string.profile_statistics_read_books, statistics.readBooks);
                break;
            case ReadPages:
                title = context.getString(R.string.profile_statistics_read_page_title);
                icon = R.drawable.profile_read_pages;
                background = R.drawable.profile_icon_back_even;
                value = context.getString(R.string.profile_statistics_read_page, statistics.readPages);
                break;
            case ReadRate:
                title = context.getString(R.string.profile_statistics_read_rate_title);
                icon = R.drawable.profile_read_rate;
                background = R.drawable.profile_icon_back_odd;
                // Pages per hour in float arithmetic: 120 pages over 7200 seconds gives 120 * 3600
                // / 7200 = 60.
                float rate = statistics.readPages * 3600.0f / statistics.readTime;
                value = context.getString(R.string.profile_statistics_read_rate, rate);
                break;
            case ReadTime:
                title = context.getString(R.string.profile_statistics_read_time_title);
                icon = R.drawable.profile_read_time;
                background = R.drawable.profile_icon_back_even;
                // Seconds to whole minutes, then split into hours and remainder: 5400 seconds is
                // 90 minutes, shown as 1 hour and 30 minutes.
                long readMinutes = statistics.readTime / 60;
                long minutes = readMinutes % 60;
                // Whole hours, so 25 hours of reading shows as 25 h.
                long hours = readMinutes / 60;
                value = context.getString(R.string.profile_statistics_read_time, hours, minutes);
                break;
        }

        tvTitle.setText(title);
        ivIcon.setImageResource(icon);
        ivIcon.setBackgroundResource(background);
        tvValue.setText(value);
    }

    /**
     * Declaration order sets row order, because the adapter indexes values() by position.
     */
    enum StatisticsType {
        ReadBooks,
        ReadPages,
        ReadRate,
        ReadTime
    }

}
