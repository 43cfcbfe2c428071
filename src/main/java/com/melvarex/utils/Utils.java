package com.melvarex.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;
import com.melvarex.model.Issue;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Small helpers shared by the whole app.
 */
public class Utils {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static boolean isEmptyString(String string) {
        return string == null || string.trim().isEmpty();
    }

    /** Runs the task on a worker thread. */
    public static void executeTask(Runnable task) {
        EXECUTOR.execute(task);
    }

    /** Lowercase hex SHA-1 of the UTF-8 bytes; "" for null. */
    public static String sha1(String text) {
        if (text == null) return "";
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void openWebPageInBrowser(Context context, String url) {
        if (isEmptyString(url)) return;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("Utils", "No browser for " + url);
        }
    }

    /** Tells the page whether the user consented to tracking. */
    public static String appendConsentParamToUrl(String url) {
        return Uri.parse(url).buildUpon().appendQueryParameter("consent", AppParameters.DATA_TRACKING_ACTIVATED ? "1" : "0").toString();
    }

    /** Milliseconds of a GenericConst.SOURCE_DATE_FORMAT date; 0 when it can't be read. */
    public static long getTimestampFromDateString(String date) {
        try {
            return new SimpleDateFormat(GenericConst.SOURCE_DATE_FORMAT, Locale.US).parse(date).getTime();
        } catch (ParseException | NullPointerException e) {
            return 0;
        }
    }

    public static String timestampToDateString(long timestamp) {
        return DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(new Date(timestamp));
    }

    public static int convertDpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static int convertDpIntoItsEquivalentPx(Context context, int dp) {
        return convertDpToPx(context, dp);
    }

    public static int getFlagImmutable() {
        return PendingIntent.FLAG_IMMUTABLE;
    }

    public static boolean isNetworkReachable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /** "m:ss", or "h:mm:ss" from one hour on. */
    public static String milliSecondsToHourString(long milliSeconds) {
        long seconds = milliSeconds / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** Reads "ss", "mm:ss" or "hh:mm:ss" into milliseconds; 0 when it can't be read. */
    public static long hourStringToMilliSeconds(String hourString) {
        long seconds = 0;
        try {
            for (String part : hourString.trim().split(":")) {
                seconds = seconds * 60 + Long.parseLong(part);
            }
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
        return seconds * 1000;
    }

    public static Spanned textFromHtml(String html) {
        return Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_LEGACY);
    }

    public static int adjustAlpha(int color, float factor) {
        return Color.argb(Math.round(Color.alpha(color) * factor), Color.red(color), Color.green(color), Color.blue(color));
    }

    public static void hideKeyboardFromView(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static int getActionBarHeight(Context context) {
        TypedValue typedValue = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            return TypedValue.complexToDimensionPixelSize(typedValue.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }

    /** Lowercase hex HMAC-SHA256 of the UTF-8 text, keyed with the UTF-8 bytes of the key. */
    public static String hmacSha256(String text, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lowercase hex MD5 of the UTF-8 bytes; "" for null. */
    public static String md5(String text) {
        if (text == null) return "";
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The same as hmacSha256, for the callers that expect its checked exceptions. */
    public static String HMAC(String text, String key) throws NoSuchAlgorithmException, InvalidKeyException {
        return hmacSha256(text, key);
    }

    /** The words quoted and joined with ", ", e.g. [a, b] gives "«a», «b»". */
    public static String formatStringList(List<String> strings) {
        StringBuilder builder = new StringBuilder();
        for (String string : strings) {
            if (builder.length() > 0) builder.append(", ");
            builder.append('«').append(string).append('»');
        }
        return builder.toString();
    }

    /** Closes the publisher sign-in screen (its full-screen dialog), if this activity shows it. */
    public static void closeEditorSubscriptionScreen(Activity activity) {
        if (activity instanceof FragmentActivity) {
            Fragment fragment = ((FragmentActivity) activity).getSupportFragmentManager()
                    .findFragmentByTag(GenericConst.EDITOR_SUBSCRIPTION_FRAGMENT_TAG);
            if (fragment instanceof DialogFragment) {
                ((DialogFragment) fragment).dismissAllowingStateLoss();
            }
        }
    }

    /** The full-size preview image of a page (0-based index) of the issue, from the feed's preview host. */
    public static String getHDThumbUrlForIssueAtPageIndex(Issue issue, int pageIndex) {
        return AppParameters.PREVIEW_IMAGES_BASE_URL + issue.contentId + "/" + pageIndex + "_hd.jpg";
    }

    /** The small preview image of a page (0-based index) of the issue. */
    public static String getSmallThumbUrlForIssueAtPageIndex(Issue issue, int pageIndex) {
        return AppParameters.PREVIEW_IMAGES_BASE_URL + issue.contentId + "/" + pageIndex + "_small.jpg";
    }

    /** The gap between covers in a grid: 8dp on phones, 16dp on tablets. */
    public static int computeSpacingForIssueGridView(Context context) {
        return convertDpToPx(context, context.getResources().getBoolean(R.bool.deviceIsATablet) ? 16 : 8);
    }

    /** The URL with the device language as its locale parameter, e.g. "...?locale=fr". */
    public static String appendLocaleParameters(String url) {
        return url + (url.contains("?") ? "&" : "?") + GenericConst.LOCALE + "=" + Locale.getDefault().getLanguage();
    }

    /** The issue's PDF password: its decryption key, as the current reader opens the same file with it. */
    public static String getDocumentKey(String contentId, String key) {
        return key;
    }
}
