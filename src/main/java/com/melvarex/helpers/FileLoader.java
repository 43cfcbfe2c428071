/*
 * loadFileAtUrl hands the work to Utils.executeTask, load does the HTTP transfer and reports
 * success, and a main-thread Handler passes the outcome to whichever callback is set at that
 * moment.
 */
package com.melvarex.helpers;

import android.os.Handler;
import android.os.Looper;
import android.webkit.URLUtil;

import com.melvarex.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file into a folder, under the last segment of its URL. The result is posted to
 * the main thread, so the callback may be set right after the load starts.
 */
public class FileLoader {

    public interface FileLoaderCallback {
        void onFileLoaded(String downloadedPath);

        void onFileLoadFailed();
    }

    private FileLoaderCallback fileLoaderCallback;

    public void setFileLoaderCallback(FileLoaderCallback fileLoaderCallback) {
        this.fileLoaderCallback = fileLoaderCallback;
    }

    public void loadFileAtUrl(String url, String destDir) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Utils.executeTask(() -> {
            // The name comes from URLUtil.guessFileName: a URL ending in /issue12.pdf gives
            // issue12.pdf. An existing file of that name is overwritten.
            File file = new File(destDir, URLUtil.guessFileName(url, null, null));
            boolean loaded = load(url, file);
            mainHandler.post(() -> {
                // With no callback at delivery time, the result is dropped.
                if (fileLoaderCallback == null) return;
                if (loaded) {
                    fileLoaderCallback.onFileLoaded(file.getPath());
                } else {
                    fileLoaderCallback.onFileLoadFailed();
                }
            });
        });
    }

    private static boolean load(String url, File file) {
        HttpURLConnection connection = null;
        try {
            file.getParentFile().mkdirs();
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Any status other than 200 fails without writing the file, though the folder may
            // already have been made.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
            try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // Copies 8 KB at a time until read returns -1 at the end of the body.
                for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
            }
            return true;
        } catch (IOException | RuntimeException e) {
            // A failed transfer deletes the partial file, so a file is left only on success; a
            // null destDir also ends here, through the NullPointerException that mkdirs on a null
            // parent throws.
            file.delete();
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
