/*
 * Shows a fixed list of statistics rows, one per StatisticsType value, all read from a single
 * Statistics object. The list stays empty until setStatistics supplies a non-null object, so rows
 * are never bound to null.
 */
package com.torbetia.alexandrov.library.adapters.profile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.model.Statistics;

public class StatisticsProfileAdapter extends RecyclerView.Adapter<StatisticsProfileViewHolder> {
    Statistics m_statistics = null;

    public StatisticsProfileAdapter() {
        super();

        // RecyclerView rejects this change once an observer is registered, so it is set here
        // before the adapter can be attached.
        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        return m_statistics != null ? StatisticsProfileViewHolder.StatisticsType.values().length : 0;
    }

    @Override
    public StatisticsProfileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile_statistics, parent, false);
        return new StatisticsProfileViewHolder(v);
    }

    @Override
    public void onBindViewHolder(StatisticsProfileViewHolder holder, int position) {
        holder.setContent(m_statistics, StatisticsProfileViewHolder.StatisticsType.values()[position]);
    }

    public void setStatistics(Statistics statistics) {
        m_statistics = statistics;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, which holds only because the row set is fixed by the enum.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so a holder is only reused for the same row.
        return position;
    }

}
