/*
 * Admin screen that downloads a replacement APK through the system DownloadManager and hands it to
 * the package installer. On create it starts a PreDownloadAppInfo data task and listens on
 * EventBus; the download button is enabled once a PreDownloadAppInfo or DownloadAppInfo event
 * reports Success. Pressing it checks write-storage permission, then download() deletes any old
 * file in the public Downloads folder, enqueues the activity's linkPereezd and registers a
 * receiver for the completion broadcast. That receiver checks the download status, then either
 * launches the installer and finishes the task's activities, or shows an error dialog that
 * finishes them too.
 */
package com.torbetia.alexandrov.library.fragments.admin;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.activities.AdminActivity;
import com.torbetia.alexandrov.library.data.DataEngine;
import com.torbetia.alexandrov.library.data.DataTaskData;
import com.torbetia.alexandrov.library.dialog.ErrorDialog;
import com.torbetia.alexandrov.library.events.Event;
import com.torbetia.alexandrov.library.events.EventBus;
import com.torbetia.alexandrov.library.manager.StyleManager;
import com.torbetia.alexandrov.library.utils.PermissionUtils;
import com.torbetia.alexandrov.library.widget.AppButton;

import io.reactivex.rxjava3.observers.DisposableObserver;

import java.io.File;

public class CopyAppDataFragment extends Fragment  {
    /**
     * Kept as a field so the observer can enable it when app info arrives.
     */
    private AppButton btnDownload;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_copy_app_data, container, false);

        Typeface typeface = StyleManager.getInstance(getContext()).getTypeface(StyleManager.FONT_ID_FORM_FIELD);

        TextView tvText = view.findViewById(R.id.tv_copy_text);
        tvText.setTypeface(typeface);

        View btnClose = view.findViewById(R.id.iv_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAdminActivity().performNextStep();
            }
        });

        btnDownload = (AppButton) view.findViewById(R.id.btn_download);
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a Granted result downloads here; otherwise a granted answer reaching
                // onRequestPermissionsResult starts the download.
                PermissionUtils.AcquirePermissionResult res = PermissionUtils.acquirePermission(CopyAppDataFragment.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 0);
                if (res == PermissionUtils.AcquirePermissionResult.Granted) {
                    download();
                }
            }
        });

        // Its result arrives through the EventBus observer subscribed in onCreate.
        DataEngine.startDataTask(new DataTaskData(DataTaskData.TaskType.PreDownloadAppInfo));

        return view;
    }

    // The observer is this fragment's own: it listens from create to destroy, as a disposed
    // observer cannot subscribe again for a new view.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.subscribe(observer);
    }

    @Override
    public void onDestroy() {
        if (observer != null) {
            observer.dispose();
        }

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty result array, as when the request is cancelled, counts as denied and shows the
        // warning toast.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            download();
        } else {
            Toast.makeText(getContext(), R.string.warning_permission_restore_app_download, Toast.LENGTH_LONG).show();
        }
    }

    private void download() {
        final AdminActivity activity = getAdminActivity();
        // The name is the restore package name plus .apk, e.g. package a.b gives
        // Downloads/a.b.apk; an older copy at that path is deleted first so the new download
        // writes a fresh file.
        final String fileName = activity.getRestoreAppPackageName() + ".apk";
        final String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + fileName;
        final File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }

        Uri uri = Uri.parse(activity.getAppInfo().linkPereezd);
        Uri uriFile = Uri.parse("file://" + file.getAbsolutePath());

        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setDescription(getString(R.string.restore_app_download_description));
        request.setTitle(getString(R.string.app_name));
        request.setDestinationUri(uriFile);

        activity.createProgress(getString(R.string.restore_app_download_description), false, true);

        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // This id is what the receiver matches broadcasts against and queries the status for.
        final long downloadId = manager.enqueue(request);

        activity.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context ctxt, Intent intent) {
                // Other downloads end too: only this one is waited for
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) return;
                // Unregistered on the first matching broadcast, so one completion is handled per
                // download.
                activity.unregisterReceiver(this);
                activity.destroyProgress();

                // The authority is the app's package name plus .provider, which has to match a
                // FileProvider declared for the Downloads location.
                Uri apkUri = FileProvider.getUriForFile(ctxt, ctxt.getApplicationContext().getPackageName() + ".provider", file);
                try {
                    // A failed download leaves nothing to install, and ends as a failed install
                    Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId));
                    // Status comes from the first row for this id; no row counts as not
                    // downloaded.
                    boolean downloaded = cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
                    cursor.close();
                    if (!downloaded) throw new IllegalStateException("Download " + downloadId + " failed");

                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    installIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The read and write grants let the installer open the APK's content URI.
                    installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    // The activity's own calls: this fragment may be gone by now
                    activity.startActivity(installIntent);

                    // Finishes every activity of this task once the installer has been started.
                    activity.finishAffinity();
                } catch (Exception e) {
                    activity.destroyProgress();

                    // The message carries the APK's absolute path; OK and cancel both end by
                    // finishing the task's activities.
                    String text = activity.getString(R.string.error_install_restore_app, file.getAbsolutePath());
                    new ErrorDialog(text) {
                        @Override
                        public void onOk() {
                            activity.finishAffinity();
                        }

                        @Override
                        public void cancel() {
                            super.cancel();
                            activity.finishAffinity();
                        }
                    }.show(activity);
                }
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Only the two app-info task types act here and other events fall through the switch; a result
     * other than Success leaves the button as it was.
     */
    protected DisposableObserver<Event> observer = new DisposableObserver<Event>() {
        @Override
        public void onNext(Event event) {
            switch (event.getTaskType()) {
                case PreDownloadAppInfo:
                case DownloadAppInfo:
                    if (event.getTaskResult() == DataTaskData.TaskResult.Success) {
                        btnDownload.setEnabled(true);
                    }
                    break;
            }
        }

        @Override
        public void onError(Throwable e) {
            // An error ends the subscription, so later app-info events no longer reach this
            // fragment.
            System.out.println("GET ERROR IN COPY APPDATA " + e);
        }

        @Override
        public void onComplete() {
        }
    };

    private AdminActivity getAdminActivity() {
        return (AdminActivity) getActivity();
    }


    public static CopyAppDataFragment getInstance() {
        return new CopyAppDataFragment();
    }
}
