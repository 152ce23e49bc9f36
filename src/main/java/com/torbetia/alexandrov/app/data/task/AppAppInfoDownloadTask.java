package com.torbetia.alexandrov.app.data.task;

import android.text.TextUtils;

import com.torbetia.alexandrov.app.AppApplication;
import com.torbetia.alexandrov.app.R;
import com.torbetia.alexandrov.app.data.AppDataEngine;
import com.torbetia.alexandrov.library.data.DataTask;
import com.torbetia.alexandrov.library.data.DataTaskData;
import com.torbetia.alexandrov.library.events.Event;
import com.torbetia.alexandrov.library.model.data.AppInfo;
import com.torbetia.alexandrov.library.utils.SingletonGson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the app info JSON from the URL given by Remote Config ("ad_settings"), or from
 * R.string.uri_app_info when that is empty, and stores it as the setting "app_info".
 */
public class AppAppInfoDownloadTask extends DataTask {
    private String m_urlInfo;

    public AppAppInfoDownloadTask(AppDataEngine engine, DataTaskData data, String urlInfo) {
        super(engine, data);
        m_urlInfo = urlInfo;
    }

    @Override
    protected Event doInBackground(Void... params) {
        AppApplication application = (AppApplication) AppApplication.getInstance();
        // A null or empty URL from Remote Config falls back to the resource.
        String url = TextUtils.isEmpty(m_urlInfo) ? application.getString(R.string.uri_app_info) : m_urlInfo;

        AppInfo appInfo = null;
        // Any exception from network, HTTP status or JSON is a failure, and nothing is stored.
        try {
            // Gson gives null for an empty body, which also ends as Fail.
            appInfo = SingletonGson.getInstance().fromJson(readUrl(url), AppInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A cancelled task never overwrites the stored app_info, even when the fetch succeeded.
        if (appInfo != null && !isCancelled()) {
            application.getSettingsManager().setObject("app_info", appInfo);
            m_data.setTaskResult(DataTaskData.TaskResult.Success);
        } else {
            m_data.setTaskResult(DataTaskData.TaskResult.Fail);
        }
        return createEvent();
    }

    private static String readUrl(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status other than 200 throws, so an error page's body is never parsed as app
            // info.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + url);
            }
            InputStream input = connection.getInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] data = new byte[4096];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            input.close();
            // The body is decoded as UTF-8 whatever charset the response declares.
            return output.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
