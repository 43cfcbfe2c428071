/*
 * Checks the issue and the network, then hands the issue to the shared download manager. Each
 * refusal shows a long toast and stops there.
 */
package com.melvarex.actions;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.helpers.DownloadManager;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.utils.Utils;

/**
 * Queues an issue's download, when the network allows it: reachable, and over Wi-Fi when the
 * user's setting asks for it.
 */
public class DownloadIssueAction {

    public static void execute(Context context, Issue issue) {
        // A nil issue returns silently, before any network check or message.
        if (issue.isNil()) return;
        if (!Utils.isNetworkReachable(context)) {
            Toast.makeText(context, R.string.error_no_network, Toast.LENGTH_LONG).show();
            return;
        }
        // The Wi-Fi rule is checked only after general reachability, so an offline user gets the
        // no-network message rather than the Wi-Fi one.
        if (AppParameters.DOWNLOAD_ON_WIFI_ONLY && !isOnWifi(context)) {
            Toast.makeText(context, R.string.error_no_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        DownloadManager.getDownloadManager().downloadIssue(issue);
    }

    private static boolean isOnWifi(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network counts as not on Wi-Fi.
        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
