/*
 * Admin screen announcing an app update. The text is the app_info settings object's appUpdate
 * message with each <br> turned into a line break and a fixed line appended. Close moves to the
 * activity's next step, the group button calls joinVkGroup, and the download button finishes the
 * task's activities and opens either the update URL or, when that is empty, the store page for the
 * current package.
 */
package com.torbetia.alexandrov.library.fragments.admin;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.activities.AdminActivity;
import com.torbetia.alexandrov.library.manager.StyleManager;
import com.torbetia.alexandrov.library.model.data.AppInfo;
import com.torbetia.alexandrov.library.utils.PlayMarketUtils;
import com.torbetia.alexandrov.library.utils.SoftUtils;

public class UpdateAppFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_app_update, container, false);

        Typeface typeface = StyleManager.getInstance(getContext()).getTypeface(StyleManager.FONT_ID_FORM_FIELD);

        TextView titleView = view.findViewById(R.id.tv_update_title);
        titleView.setTypeface(typeface);

        TextView tvText = view.findViewById(R.id.tv_update_text);
        tvText.setTypeface(typeface);

        AppInfo appInfo = LibraryApplication.getInstance().getSettingsManager().getObject("app_info", AppInfo.class);
        String message = appInfo.appUpdate.message;
        // E.g. "New<br>fixes" becomes two lines, followed by the app_updated_text string on a line
        // of its own.
        message = message.replace("<br>", "\n");

        tvText.setText(message + "\n" + getString(R.string.app_updated_text));

        View btnClose = view.findViewById(R.id.iv_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAdminActivity().performNextStep();
            }
        });

        View btnDownload = view.findViewById(R.id.btn_download);
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update();
            }
        });

        View btnGroup = view.findViewById(R.id.btn_group);
        btnGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAdminActivity().joinVkGroup();
            }
        });

        return view;
    }

    private void update() {
        final AdminActivity activity = getAdminActivity();
        // Finishing comes first; app_info is then read again from settings rather than kept from
        // onCreateView.
        activity.finishAffinity();

        AppInfo appInfo = LibraryApplication.getInstance().getSettingsManager().getObject("app_info", AppInfo.class);
        // A null or empty url falls back to the store page for this app's own package name.
        if (TextUtils.isEmpty(appInfo.appUpdate.url)) {
            PlayMarketUtils.openPlayMarket(activity, LibraryApplication.getInstance().getAppPackageName());
        } else {
            SoftUtils.openUri(activity, appInfo.appUpdate.url);
        }
    }

    private AdminActivity getAdminActivity() {
        return (AdminActivity) getActivity();
    }


    public static UpdateAppFragment getInstance() {
        return new UpdateAppFragment();
    }
}
