package com.torbetia.alexandrov.library.fragments.read;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torbetia.alexandrov.library.R;

/**
 * How to use the reader, shown once, on the first read. A tap closes it.
 */
public class TutorialReadFragment extends ReadFragment {

    static final String SETTINGS_NAME_TUTORIAL_SHOWN = "read_tutorial_shown";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The flag is set when the fragment is created, not on the closing tap. Leaving the reader
        // some other way still counts as seen, so the tutorial is never shown twice.
        getReadActivity().getLibrarySettingsManager().set(SETTINGS_NAME_TUTORIAL_SHOWN, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial_read, container, false);
        // At once, so that a second tap cannot pop the book under it
        view.setOnClickListener(v -> getActivity().getSupportFragmentManager().popBackStackImmediate());
        return view;
    }
}
