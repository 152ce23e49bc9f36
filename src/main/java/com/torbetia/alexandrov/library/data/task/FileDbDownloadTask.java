package com.torbetia.alexandrov.library.data.task;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.data.DataEngine;
import com.torbetia.alexandrov.library.data.DataTask;
import com.torbetia.alexandrov.library.data.DataTaskData;
import com.torbetia.alexandrov.library.manager.FileManager;

import java.io.File;

/**
 * Fetches the file database (the catalogue JSON at R.string.http_file) into the app's storage.
 */
public abstract class FileDbDownloadTask extends DataTask {

    public FileDbDownloadTask(DataEngine engine, DataTaskData data) {
        super(engine, data);
    }

    protected abstract boolean isDownloadNecessary();

    /**
     * HTTP GET of the file database into a file named as the URL's last path segment (an older
     * copy is overwritten). Returns null when the download fails or the task is cancelled.
     */
    protected File downloadFileFromHttp() {
        String url = LibraryApplication.getInstance().getString(R.string.http_file);
        // Example: a URL ending in "/files/db.json" gives "db.json"; a URL with no slash is used
        // whole.
        String fileName = url.substring(url.lastIndexOf('/') + 1);

        FileManager fileManager = FileManager.getInstance();
        File file = fileManager.getFile(fileName);
        String error = fileManager.downloadFile(url, file, new FileManager.IFileDownloadListener() {
            @Override
            public boolean isFileDownloadCancelled() {
                // Lets FileManager stop the transfer once the task is cancelled.
                return isCancelled();
            }
        });

        if (error == null && !isCancelled()) {
            return file;
        }
        // A failed or cancelled download is deleted so no partial file is left under that name.
        if (file != null) {
            file.delete();
        }
        return null;
    }
}
