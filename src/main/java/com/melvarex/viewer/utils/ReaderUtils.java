package com.melvarex.viewer.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ReaderUtils {

    /**
     * Reads a plain text file of the issue folder. A missing or unreadable file gives an empty
     * string, which the JSON parsing of the callers then rejects.
     */
    public static String readClearDataFromLocalFile(String directory, String fileName) {
        try {
            return new String(Files.readAllBytes(new File(directory, fileName).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static boolean isEmptyString(String string) {
        return string == null || string.isEmpty();
    }

    public static void openWebPageInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
