package com.torbetia.alexandrov.library.adapters.holders.application;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.model.data.Application;

/**
 * Row of the applications list: logo, name and badges. The variants draw the logo and flags and
 * answer a tap; the tap is then reported to the listener.
 */
public abstract class ApplicationViewHolder extends RecyclerView.ViewHolder {
    public interface IApplicationViewHolderListener {
        void onApplicationClick(Application app);
    }

    protected Application m_app;

    protected ImageView ivLogo;
    protected ImageView ivNew;
    protected View vItem;
    protected TextView tvName;

    private IApplicationViewHolderListener m_listener;

    public ApplicationViewHolder(View view, Typeface typeface) {
        super(view);

        ivLogo = view.findViewById(R.id.iv_logo);
        ivNew = view.findViewById(R.id.iv_new);
        vItem = view.findViewById(R.id.v_item);
        tvName = view.findViewById(R.id.tv_name);
        // A null typeface keeps the font from the layout.
        if (typeface != null)
            tvName.setTypeface(typeface);

        vItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The variant's own response runs before the listener hears of the tap.
                push(v.getContext());
                // With no listener set, the tap is handled by push alone.
                if (m_listener != null)
                    m_listener.onApplicationClick(m_app);
            }
        });
    }

    public void setListener(IApplicationViewHolderListener listener) {
        m_listener = listener;
    }

    /**
     * setLogo and setFlags take no app, so m_app must be set before they run.
     */
    public void setContent(Context context, Application app) {
        m_app = app;
        tvName.setText(app.name);
        setLogo(context);
        setFlags();
    }

    protected abstract void setLogo(Context context);

    protected abstract void setFlags();

    // Отклик на нажатие
    protected abstract void push(Context context);
}
