package com.torbetia.alexandrov.library.fragments.application;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.holders.application.ApplicationViewHolder;
import com.torbetia.alexandrov.library.adapters.holders.application.ApplicationViewHolderV1;
import com.torbetia.alexandrov.library.fragments.BaseFragment;
import com.torbetia.alexandrov.library.manager.StyleManager;
import com.torbetia.alexandrov.library.model.data.Application;
import com.torbetia.alexandrov.library.model.data.ApplicationArray;
import com.torbetia.alexandrov.library.utils.SoftUtils;

/**
 * List of the applications; a tap on a row is passed to the host activity.
 */
public class ApplicationListFragment extends BaseFragment {
    public interface IApplicationListListener extends BaseFragment.IFragmentListener {
        void onApplicationSelected(Application app);
    }

    /**
     * Null until setApplicationList; the adapter shows no rows until then.
     */
    private ApplicationArray m_apps = null;
    /**
     * Loaded in onCreateView before any holder exists, since holders take it in their constructor.
     */
    private Typeface m_typeface = null;

    /**
     * Built with the fragment, so setApplicationList works before or after the view exists.
     */
    private final RecyclerView.Adapter<ApplicationViewHolderV1> m_adapter = new RecyclerView.Adapter<ApplicationViewHolderV1>() {
        @Override
        public int getItemCount() {
            return m_apps != null ? m_apps.size() : 0;
        }

        @Override
        public ApplicationViewHolderV1 onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_application, parent, false);
            ApplicationViewHolderV1 holder = new ApplicationViewHolderV1(v, m_typeface);
            holder.setListener(new ApplicationViewHolder.IApplicationViewHolderListener() {
                @Override
                public void onApplicationClick(Application app) {
                    ((IApplicationListListener) m_listener).onApplicationSelected(app);
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(ApplicationViewHolderV1 holder, int position) {
            Application app = m_apps.get(position);
            // The installed mark follows the apps on the device
            if (SoftUtils.isPackageInstalled(holder.itemView.getContext(), app.url))
                app.setInstalled();
            holder.setContent(holder.itemView.getContext(), app);
        }
    };

    public static ApplicationListFragment newInstance() {
        return new ApplicationListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_applications, container, false);
        m_typeface = StyleManager.getInstance(getContext()).getTypeface(StyleManager.FONT_ID_BOOK_APP_TITLE);

        RecyclerView rvApplications = result.findViewById(R.id.rv_applications);
        rvApplications.setLayoutManager(new LinearLayoutManager(getContext()));
        rvApplications.setAdapter(m_adapter);
        return result;
    }

    public void setApplicationList(ApplicationArray apps) {
        // The array is kept, not copied; later changes to it show on the next notify.
        m_apps = apps;
        m_adapter.notifyDataSetChanged();
    }

    // Обновляем строку приложения, уже замененного в общем списке
    public void refreshApplication(Application app) {
        // indexOf uses the app's equals, so the replacement finds the row of the app it replaced;
        // if it is not found, no row is refreshed.
        int index = m_apps.indexOf(app);
        if (index >= 0)
            m_adapter.notifyItemChanged(index);
    }
}
