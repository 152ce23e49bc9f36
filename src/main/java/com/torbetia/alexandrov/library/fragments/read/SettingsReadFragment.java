package com.torbetia.alexandrov.library.fragments.read;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reader settings: font, font size, brightness, orientation and keep-screen-on. A changed font or
 * size makes BookReadFragment lay the book out again when it is shown next.
 */
public class SettingsReadFragment extends ReadFragment {

    /**
     * Font size for seek bar progress 0; e.g. progress 8 is 18 sp.
     */
    private static final int FONT_SIZE_MIN = 10;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_read, container, false);
        final LibrarySettingsManager settingsManager = getReadActivity().getLibrarySettingsManager();
        final Resources resources = getResources();

        // The system fonts, then the fonts from the assets
        final ArrayList<String> fonts = new ArrayList<>();
        // The list order is the spinner order, so a position maps back to a name through this
        // list.
        fonts.add(getString(R.string.font_name_droid_sans));
        fonts.add(getString(R.string.font_name_droid_serif));
        fonts.addAll(Arrays.asList(resources.getStringArray(R.array.font_names)));
        ArrayAdapter<String> fontAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, fonts);
        fontAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spFont = view.findViewById(R.id.sp_font);
        spFont.setAdapter(fontAdapter);
        // The stored name is matched by exact text against the list.
        spFont.setSelection(fonts.indexOf(settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_BOOK_FONT_NAME)));
        spFont.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Stored under the key BookReadFragment reads when it builds its view params.
                settingsManager.set(LibrarySettingsManager.SETTINGS_NAME_BOOK_FONT_NAME, fonts.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        final TextView tvFontSize = view.findViewById(R.id.tv_font_size);
        int fontSize = settingsManager.get(SETTINGS_NAME_FONT_SIZE, FONT_SIZE_DEFAULT);
        tvFontSize.setText(getString(R.string.read_settings_font_size, fontSize));
        SeekBar sbFontSize = view.findViewById(R.id.sb_font_size);
        // Progress is the size above the minimum, e.g. 18 sp is progress 8.
        sbFontSize.setProgress(fontSize - FONT_SIZE_MIN);

        SeekBar sbBrightness = view.findViewById(R.id.sb_brightness);
        // Brightness from 0 to 1 on a 0 to 100 bar, e.g. 0.55 shows as 55.
        sbBrightness.setProgress(Math.round(getReadActivity().getBrightnessManager().getBrightness() * 100));

        SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // One listener serves both bars, told apart by id.
                if (seekBar.getId() == R.id.sb_font_size) {
                    // Stored at every step while dragging, not only on release.
                    settingsManager.set(SETTINGS_NAME_FONT_SIZE, FONT_SIZE_MIN + progress);
                    tvFontSize.setText(getString(R.string.read_settings_font_size, FONT_SIZE_MIN + progress));
                }
                else {
                    // Applied at once, e.g. progress 40 gives 0.4.
                    getReadActivity().getBrightnessManager().setBrightness(progress / 100.0f);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        // Listeners are set after the initial progress, so the starting values are not written
        // back.
        sbFontSize.setOnSeekBarChangeListener(seekBarListener);
        sbBrightness.setOnSeekBarChangeListener(seekBarListener);

        // BookReadActivity applies the orientation when the setting changes
        final int portrait = resources.getInteger(R.integer.orientation_portrait);
        final int landscape = resources.getInteger(R.integer.orientation_landscape);
        // Any stored value other than portrait or landscape shows as auto.
        int orientation = (Integer) settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_BOOK_ORIENTATION);
        RadioGroup rgOrientation = view.findViewById(R.id.rg_orientation);
        rgOrientation.check(orientation == portrait ? R.id.rb_orientation_portrait :
                orientation == landscape ? R.id.rb_orientation_landscape : R.id.rb_orientation_auto);
        rgOrientation.setOnCheckedChangeListener((group, checkedId) -> settingsManager.set(LibrarySettingsManager.SETTINGS_NAME_BOOK_ORIENTATION,
                checkedId == R.id.rb_orientation_portrait ? portrait :
                checkedId == R.id.rb_orientation_landscape ? landscape : resources.getInteger(R.integer.orientation_auto)));

        CheckBox cbKeepScreenOn = view.findViewById(R.id.cb_keep_screen_on);
        cbKeepScreenOn.setChecked((Boolean) settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_KEEP_SCREEN_ON));
        // The window flag changes at once; the setting is stored as well.
        cbKeepScreenOn.setOnCheckedChangeListener((button, checked) -> {
            settingsManager.set(LibrarySettingsManager.SETTINGS_NAME_KEEP_SCREEN_ON, checked);
            if (checked) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });

        return view;
    }
}
