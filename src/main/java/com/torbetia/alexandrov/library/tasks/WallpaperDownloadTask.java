/*
 * Downloads a wallpaper image on a background thread from the URL passed as the first task
 * parameter, saves it through FileManager under a random ".jpg" name and records both the URL and
 * the file name in the settings. A repeat request for the stored URL, or an empty URL, skips the
 * download. The resulting file name, new or previous, reaches the listener on the UI thread
 * through onPostExecute.
 */
package com.torbetia.alexandrov.library.tasks;

import android.os.AsyncTask;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.manager.FileManager;

import java.util.UUID;

public class WallpaperDownloadTask extends AsyncTask<String, Void, String> {
    public interface IWallpaperDownloadListener {
        public void onWallpaperReady(String wallpaper);
    }

    private IWallpaperDownloadListener m_listener;

    public WallpaperDownloadTask(IWallpaperDownloadListener listener) {
        m_listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        LibrarySettingsManager manager = LibraryApplication.getInstance().getSettingsManager();
        String oldFileName = manager.get("wallpaper_file");

        // With no URL the current file is kept, which is null if no wallpaper was ever saved.
        if (params[0] == null || params[0].isEmpty())
            return oldFileName;

        String url = manager.get("wallpaper_url");

        if (url != null && url.equals(params[0]))
            return oldFileName;

        String newFileName = UUID.randomUUID().toString() + ".jpg";
        FileManager fileManager = FileManager.getInstance();

        // A null result from downloadFile counts as success. The settings are updated before the
        // old file is deleted. On failure the new file name is deleted and the previous one is
        // returned.
        if (fileManager.downloadFile(params[0], newFileName, null) == null) {
            manager.set("wallpaper_url", params[0]);
            manager.set("wallpaper_file", newFileName);

            if (oldFileName != null)
                fileManager.deleteFile(oldFileName);

            return newFileName;
        }
        else {
            fileManager.deleteFile(newFileName);
            return oldFileName;
        }
    }

    @Override
    protected void onPostExecute(String wallpaper) {
        super.onPostExecute(wallpaper);

        m_listener.onWallpaperReady(wallpaper);
    }

}
