/*
 * Wraps android.util.Log: debug and info calls are dropped unless the build's DEBUG flag is set,
 * while warnings and errors are always written. String.valueOf lets a null message be logged as
 * "null".
 */
package com.melvarex.utils;

/**
 * The app's log: android.util.Log, silent in release builds but for errors.
 */
public class Log {

    private static final boolean DEBUG = com.melvarex.cerveaupsycho.BuildConfig.DEBUG;

    public static void d(String tag, String message) {
        if (DEBUG) android.util.Log.d(tag, String.valueOf(message));
    }

    public static void i(String tag, String message) {
        if (DEBUG) android.util.Log.i(tag, String.valueOf(message));
    }

    public static void w(String tag, String message) {
        android.util.Log.w(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, String.valueOf(message));
    }
}
