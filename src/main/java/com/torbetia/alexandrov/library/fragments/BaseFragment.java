package com.torbetia.alexandrov.library.fragments;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's fragments: the host activity is the listener and hears when the fragment is
 * created.
 */
public class BaseFragment extends Fragment {
    public interface IFragmentListener {
        void onFragmentCreated(BaseFragment fragment);
    }

    protected IFragmentListener m_listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement IFragmentListener, or attaching throws
        // ClassCastException.
        m_listener = (IFragmentListener) context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fires after the activity's onCreate and this fragment's onCreateView, so the host can
        // use the fragment's views.
        m_listener.onFragmentCreated(this);
    }

    @Override
    public void onDetach() {
        m_listener = null;
        super.onDetach();
    }
}
