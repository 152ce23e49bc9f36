package com.torbetia.alexandrov.library.manager;

import android.os.Environment;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;

/**
 * Process-wide singleton that resolves file names to the app's private or shared directories and
 * downloads, copies, moves and deletes files there.
 */
public class FileManager {
    private static FileManager m_instance;

    /**
     * Enumeration for file location
     */
    public enum Location {
        /** use default location for application */
        Default,
        /** only add internal private directory to the search list */
        Internal,
        /** only add external private directory to the search list */
        External
    }

    /**
     * Polled once per downloaded chunk. Returning true stops the download, and the bytes already
     * written stay in the file.
     */
    public interface IFileDownloadListener {
        boolean isFileDownloadCancelled();
    }

    /**
     * Double-checked lazy creation. The field is not volatile, so the outer unlocked check may
     * observe the instance without taking the lock.
     */
    public static FileManager getInstance() {
        if (m_instance == null) {
            synchronized (FileManager.class) {
                if (m_instance == null) {
                    m_instance = new FileManager();
                }
            }
        }
        return m_instance;
    }

    protected FileManager() { }

    /**
     * Download file from the @url url to the local files directory.
     * Use default directory depends of settings
     * If file with same name already exist it will be overwritten
     * @param fileName {@code String} - local filename of the downloaded file
     * @param url {@code String} - file url
     * @param fileDownloadListener {@code IFileDownloadListener} - loading stop observer
     * @return 'null' if success or error message {@code String}
     */
    public String downloadFile(String url, String fileName, IFileDownloadListener fileDownloadListener) {
        return downloadFile(url, fileName, fileDownloadListener, Location.Default);
    }

    /**
     * Download file from the @url url to the local files directory.
     * If file with same name already exist it will be overwritten
     * @param fileName {@code String} - local filename of the downloaded file
     * @param url {@code String} - file url
     * @param fileDownloadListener {@code IFileDownloadListener} - loading stop observer
     * @param location {@code Location} - relative location
     * @return 'null' if success or error message {@code String}
     */
    public String downloadFile(String url, String fileName, IFileDownloadListener fileDownloadListener, Location location) {
        return downloadFile(url, getFile(fileName, location), fileDownloadListener);
    }

    /**
     * Download file from the @url url to the local files directory.
     * If file with same name already exist it will be overwritten.
     * @param url {@code String} - file url
     * @param file {@code File}- local file
     * @param fileDownloadListener {@code IFileDownloadListener} - loading stop observer
     * @return 'null' if success or error message {@code String}
     */
    public String downloadFile(String url, File file, IFileDownloadListener fileDownloadListener) {
        HttpURLConnection connection = null;
        InputStream input = null;
        OutputStream output = null;

        String error = null;

        try {
            URL urlObject = new URL(url);
            connection = (HttpURLConnection) urlObject.openConnection();
            connection.connect();

            // Any status other than 200 is reported as an error, including redirects. In that case
            // no output file is opened and no existing file is touched.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = LibraryApplication.getInstance().getString(R.string.download_file_error_http_result) +
                        connection.getResponseCode() + " " + connection.getResponseMessage();
            } else {
                input = connection.getInputStream();
                // Opening the stream truncates an existing file, so a failed or cancelled download
                // leaves a partial file behind rather than the old content.
                output = new FileOutputStream(file);

                // Copies in 4096-byte chunks. Cancellation is checked only after each write, so at
                // least one chunk is written before a stop takes effect.
                byte data[] = new byte[4096];
                int result;

                while ((result = input.read(data)) != -1) {
                    output.write(data, 0, result);
                    if (fileDownloadListener != null && fileDownloadListener.isFileDownloadCancelled()) {
                        // A cancelled download still returns null, which is the same value as
                        // success. Callers cannot tell a cancel from a completed download by the
                        // return value.
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception, including a malformed URL or a null file, becomes the error string.
            // Failures are never thrown to the caller.
            error = ex.toString();
        } finally {
            // Both streams are closed inside one try. If closing the output throws, the input is
            // not closed, although the connection is still disconnected.
            try {
                if (output != null) {
                    output.close();
                }

                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (connection != null) {
                connection.disconnect();
            }
        }

        //if error exists then return error message
        return error;
    }

    /**
     * @param fileName {@code String} - file name
     * @return File or 'null' if the files directory is unavailable
     */
    public File getFile(String fileName) {
        return getFile(fileName, Location.Default);
    }

    /**
     * @param fileName {@code String} - file name
     * @param location {@code Location} - relative location
     * @return File or 'null' if the files directory is unavailable
     */
    public File getFile(String fileName, Location location) {
        File path;

        // A null location throws NullPointerException here. It does not fall into the default
        // branch.
        switch (location) {
            case Internal: {
                path = getFilesDirInternal();
                if (path != null)
                    return new File(path.getPath(), fileName);
                else
                    return null;
            }

            case External: {
                path = getFilesDirExternal();
                if (path != null)
                    return new File(path.getPath(), fileName);
                else
                    return null;
            }

            // Default looks first in the directory chosen by the external-memory setting, then in
            // the other private directory. The alternate file is used only if it exists. Otherwise
            // the preferred file is returned even when it does not exist, so new files are always
            // created in the preferred place.
            default:
                File file = null;

                path = getFilesDir();
                if (path != null) {
                    file = new File(path.getPath(), fileName);
                }

                // If the preferred directory is unavailable and the alternate file does not exist,
                // null is returned.
                if (file == null || !file.exists()) {
                    path = getAlternateFilesDir();
                    if (path != null) {
                        File alternateFile = new File(path.getPath(), fileName);
                        if (alternateFile.exists()) {
                            file = alternateFile;
                        }
                    }
                }

                return file;
        }
    }

    /**
     * @param fileName {@code String} - file name
     * @return File
     */
    public File getSharedFile(String fileName) {
        // The shared directory is not null-checked, so an unavailable external storage fails in
        // getPath.
        File path = getSharedFilesDir();
        return new File(path.getPath(), fileName);
    }

    /**
     * @param fileName {@code String} - file name
     * @return FileInputStream {@code FileInputStream}
     * @throws FileNotFoundException
     */
    public FileInputStream openFileInputStream(String fileName) throws FileNotFoundException {
        // getFile may return null, and the FileInputStream constructor then throws
        // NullPointerException, not FileNotFoundException.
        return new FileInputStream(getFile(fileName));
    }

    /**
     * @param fileName {@code String} - filename
     * @return FileOutputStream {@code FileOutputStream}
     * @throws FileNotFoundException
     */
    public FileOutputStream openFileOutputStream(String fileName) throws FileNotFoundException {
        return openFileOutputStream(fileName, Location.Default);
    }

    /**
     * @param fileName {@code String} - filename
     * @param location {@code Location} - relative location
     * @return FileOutputStream {@code FileOutputStream}
     * @throws FileNotFoundException
     */
    public FileOutputStream openFileOutputStream(String fileName, Location location) throws FileNotFoundException {
        return new FileOutputStream(getFile(fileName, location));
    }

    /**
     * Delete selected file.
     * @param fileName {@code String} - name of the file for deleting
     * @return true if file was successfully deleted or if file not exists else false
     */
    public boolean deleteFile(String fileName) {
        return deleteFile(fileName, Location.Default);
    }

    /**
     * Delete selected file.
     * @param fileName {@code String} - name of the file for deleting
     * @param location {@code Location} - relative location
     * @return true if file was successfully deleted or if file not exists else false
     */
    public boolean deleteFile(String fileName, Location location) {
        final File file = getFile(fileName, location);
        // getFile returns null when the directory is unavailable: nothing can be deleted.
        if (file == null) {
            return false;
        } else if (file.exists()) {
            return file.delete();
        } else {
            return true;
        }
    }

    /**
     * Delete selected file or directory
     * @param file {@code File} - directory or file to delete
     */
    public void deleteDirectory(File file) {
        // Deletes depth first, because File.delete removes a directory only once it is empty.
        // Individual delete failures are ignored.
        if (file.exists()) {
            if (file.isDirectory()) {
                // listFiles returns null on an I/O error, which would throw in the loop.
                File[] children = file.listFiles();
                for (File child : children) {
                    deleteDirectory(child);
                }
            }

            file.delete();
        }
    }

    /**
     * Clean selected directory
     * @param directory {@code File} - directory to clean
     */
    public void cleanDirectory(File directory) {
        // Empties the directory but keeps the directory itself.
        if (directory.exists() && directory.isDirectory()) {
            File[] children = directory.listFiles();
            for (File child : children) {
                deleteDirectory(child);
            }
        }
    }

    /**
     * Move file between private directories
     * @param fileName {@code String} - name of the moved file
     * @param toExternal true if file will be moved from internal storage to external
     *                   false for external to internal
     * @return true on success and false if error occurred
     * @throws FileNotFoundException
     */
    public boolean movePrivateFile(String fileName, boolean toExternal) throws FileNotFoundException {

        File dstFile, srcFile;
        if (toExternal) {
            // Both private directories must be available. An unavailable external directory is
            // null and throws here.
            srcFile = new File(getFilesDirInternal().getPath(), fileName);
            dstFile = new File(getFilesDirExternal().getPath(), fileName);
        } else {
            srcFile = new File(getFilesDirExternal().getPath(), fileName);
            dstFile = new File(getFilesDirInternal().getPath(), fileName);
        }

        // Both streams are opened before the try. If the destination cannot be opened, the
        // FileNotFoundException propagates and the source stream stays open.
        FileChannel srcChannel = new FileInputStream(srcFile).getChannel();
        FileChannel dstChannel = new FileOutputStream(dstFile).getChannel();

        boolean result = true;

        try {
            // A short copy is a failure, so the source is kept.
            result = transferAll(srcChannel, dstChannel);
        } catch (IOException e) {
            result = false;
            e.printStackTrace();
        } finally {
            if (srcChannel != null) {
                try {
                    srcChannel.close();
                } catch (IOException ignored) {
                }
            }

            if (dstChannel != null) {
                try {
                    dstChannel.close();
                } catch (IOException ignored) {
                }
            }
        }

        // The source is removed only after a transfer without an exception. On failure the partial
        // destination is removed, so at most one copy remains in either case.
        if (result) {
            srcFile.delete();
        } else {
            dstFile.delete();
        }

        return result;
    }

    /**
     * Copy file between a shared directory and the private files directory
     * @param sharedDirectory {@code File} - shared directory
     * @param externalFileName {@code String} - name of the copied file
     * @param toShared true to copy from the private files directory to the shared directory,
     *                 false for the shared directory to the private files directory
     * @return empty {@code String} on success or error message
     * @throws FileNotFoundException
     */
    public String copyShareFile(File sharedDirectory, String externalFileName, boolean toShared) throws FileNotFoundException {
        // getFile may return null when the private directory is unavailable.
        File dstFile, srcFile;
        if (toShared) {
            srcFile = getFile(externalFileName);
            dstFile = new File(sharedDirectory.getPath(), externalFileName);
        } else {
            srcFile = new File(sharedDirectory.getPath(), externalFileName);
            dstFile = getFile(externalFileName);
        }

        FileChannel srcFileChannel = new FileInputStream(srcFile).getChannel();
        FileChannel dstFileChannel = new FileOutputStream(dstFile).getChannel();

        // An empty string means success, unlike downloadFile, which uses null. The source is left
        // in place, so this is a copy, not a move.
        String message = "";

        try {
            if (!transferAll(srcFileChannel, dstFileChannel))
                message = "Copied fewer bytes than " + srcFile.getName() + " holds";
        } catch (IOException ex) {
            ex.printStackTrace();
            // getMessage may be null, which a caller could mistake for neither success nor a
            // message.
            message = ex.getMessage();
        } finally {
            if (srcFileChannel != null) {
                try {
                    srcFileChannel.close();
                } catch (IOException ignored) {
                }
            }
            if (dstFileChannel != null) {
                try {
                    dstFileChannel.close();
                } catch (IOException ignored) {
                }
            }
        }

        return message;
    }

    //----------------------------------------------------------------------------
    // Private methods
    //----------------------------------------------------------------------------

    // One transferTo call may copy less than asked: this goes on until the whole source is copied,
    // and is false when the copy stops short.
    private static boolean transferAll(FileChannel src, FileChannel dst) throws IOException {
        long size = src.size(), copied = 0, count;
        while (copied < size && (count = src.transferTo(copied, size - copied, dst)) > 0)
            copied += count;
        return copied == size;
    }

    private File getSharedFilesDir() {
        return Environment.getExternalStorageDirectory();
    }

    //get application private files directory
    //internal unless the external memory setting is enabled
    private File getFilesDir() {
        // The setting value is unboxed, so a missing value throws NullPointerException.
        if ((boolean) LibraryApplication.getInstance().getSettingsManager()
                .get(LibrarySettingsManager.SETTINGS_NAME_USE_EXTERNAL_MEMORY))
            return getFilesDirExternal();
        else
            return getFilesDirInternal();
    }

    //alternative private files directory
    private File getAlternateFilesDir() {
        // This is always the opposite directory to the one getFilesDir returns.
        if ((boolean) LibraryApplication.getInstance().getSettingsManager()
                .get(LibrarySettingsManager.SETTINGS_NAME_USE_EXTERNAL_MEMORY))
            return getFilesDirInternal();
        else
            return getFilesDirExternal();
    }

    //return application private files directory for internal memory
    private File getFilesDirInternal() {
        return LibraryApplication.getInstance().getFilesDir();
    }

    //return application private files directory for external memory
    private File getFilesDirExternal() {
        return LibraryApplication.getInstance().getExternalFilesDir(null);
    }
}
