package com.melvarex.helpers;

import android.os.Handler;
import android.os.Looper;
import android.webkit.URLUtil;

import com.melvarex.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file into a folder off the main thread, and tells the result on the main thread.
 */
public class FileLoader {

    private FileLoaderCallback fileLoaderCallback;

    public interface FileLoaderCallback {
        void onFileLoaded(String downloadedFilePath);

        void onFileLoadFailed();
    }

    public void setFileLoaderCallback(FileLoaderCallback fileLoaderCallback) {
        this.fileLoaderCallback = fileLoaderCallback;
    }

    /**
     * The file keeps the name guessed from the URL. The callback may be set after this call: it is
     * read when the download ends.
     */
    public void loadFileAtUrl(String url, String destinationDirectory) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Utils.executeTask(() -> {
            File file = new File(destinationDirectory, URLUtil.guessFileName(url, null, null));
            boolean loaded = false;
            try {
                file.getParentFile().mkdirs();
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        for (int read; (read = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, read);
                        }
                    }
                    loaded = true;
                }
                connection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            final boolean success = loaded;
            mainHandler.post(() -> {
                if (fileLoaderCallback == null) return;
                if (success) fileLoaderCallback.onFileLoaded(file.getPath());
                else fileLoaderCallback.onFileLoadFailed();
            });
        });
    }
}
