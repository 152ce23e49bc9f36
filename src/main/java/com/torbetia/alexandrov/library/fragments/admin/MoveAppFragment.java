/*
 * Admin screen telling the user the app has moved, with a button that runs a data copy and then
 * leaves for the new app. The app_info settings object supplies an optional message and, through
 * its blockSetting, the target package name or URL. The download button checks write-storage
 * permission and runs an AppDataCopyTask for the current package, which reports back through the
 * IAppDataCopyListener callbacks. Begin opens a horizontal progress dialog with the given maximum,
 * each copied step updates it, and end either shows the error or finishes the task's activities
 * and opens the target.
 */
package com.torbetia.alexandrov.library.fragments.admin;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.activities.AdminActivity;
import com.torbetia.alexandrov.library.dialog.ErrorDialog;
import com.torbetia.alexandrov.library.manager.StyleManager;
import com.torbetia.alexandrov.library.model.data.AppInfo;
import com.torbetia.alexandrov.library.tasks.AppDataCopyTask;
import com.torbetia.alexandrov.library.utils.PermissionUtils;
import com.torbetia.alexandrov.library.utils.PlayMarketUtils;
import com.torbetia.alexandrov.library.utils.SoftUtils;

public class MoveAppFragment extends Fragment implements AppDataCopyTask.IAppDataCopyListener {
    protected AppInfo m_appInfo;
    /**
     * Non-null only while a copy runs; cleared in onAppDataCopyEnd and cancelled in onDestroy.
     */
    private AppDataCopyTask m_appDataCopyTask = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_app_move, container, false);
        // Read once per view; the message here and the target in onAppDataCopyEnd come from its
        // blockSetting.
        m_appInfo = LibraryApplication.getInstance().getSettingsManager().getObject("app_info", AppInfo.class);

        Typeface typeface = StyleManager.getInstance(getContext()).getTypeface(StyleManager.FONT_ID_FORM_FIELD);

        TextView titleView = view.findViewById(R.id.tv_move_title);
        titleView.setTypeface(typeface);

        TextView tvText = view.findViewById(R.id.tv_move_text);
        tvText.setTypeface(typeface);
        // A null or empty message keeps the layout's own text.
        if (!TextUtils.isEmpty(m_appInfo.blockSetting.message)) {
            tvText.setText(m_appInfo.blockSetting.message);
        }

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
                // The click passes request code 0; a granted permission answer comes back through
                // onRequestPermissionsResult and passes -1.
                startDataCopyTask(0);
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

    // The copy reports to this fragment's activity, so it ends with the fragment
    @Override
    public void onDestroy() {
        if (m_appDataCopyTask != null) {
            // With false, a copy step already running is not interrupted; the task is only marked
            // cancelled.
            m_appDataCopyTask.cancel(false);
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Goes through the same permission check before starting the copy.
            startDataCopyTask(-1);
        } else {
            Toast.makeText(getContext(), R.string.warning_permission_save_data, Toast.LENGTH_LONG).show();
        }
    }

    private void startDataCopyTask(int requestCode) {
        PermissionUtils.AcquirePermissionResult res = PermissionUtils.acquirePermission(MoveAppFragment.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, requestCode);
        if (res == PermissionUtils.AcquirePermissionResult.Granted) {
            // The fragment is the listener, so the callbacks below drive the progress dialog and
            // the final step.
            m_appDataCopyTask = new AppDataCopyTask(LibraryApplication.getInstance().getAppPackageName(), true, this);
            m_appDataCopyTask.execute();
        }
    }

    @Override
    public void onAppDataCopyBegin(int max) {
        // Max is the count the task reports, e.g. 120 gives a bar from 0 to 120 that
        // onAppDataCopied advances.
        ProgressDialog progressDialog = getAdminActivity().createProgress(getString(R.string.dialog_app_data_save_title), true, false);
        progressDialog.setMax(max);
        progressDialog.setProgress(0);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();
    }

    @Override
    public void onAppDataCopied(int progress) {
        getAdminActivity().progress(progress);
    }

    @Override
    public void onAppDataCopyEnd(String error) {
        getAdminActivity().destroyProgress();
        m_appDataCopyTask = null;

        final AdminActivity activity = getAdminActivity();
        // Null and empty both mean success.
        if (error != null && !error.isEmpty()) {
            new ErrorDialog(error).show(activity);
        } else {
            // The activities are finished before the target opens; a non-empty blockSetting
            // packageName wins over its url.
            activity.finishAffinity();

            if (!TextUtils.isEmpty(m_appInfo.blockSetting.packageName)) {
                PlayMarketUtils.openPlayMarket(activity, m_appInfo.blockSetting.packageName);
            } else {
                SoftUtils.openUri(activity, m_appInfo.blockSetting.url);
            }
        }
    }

    private AdminActivity getAdminActivity() {
        return (AdminActivity) getActivity();
    }


    public static MoveAppFragment getInstance() {
        return new MoveAppFragment();
    }

    @Override
    public Object migrateSetting(String key, Object value) {
        return value;
    }
}
