/*
 * requestUpdate sends getUpdate through OkHttpUtils with this object as the callback. onResponse,
 * reached only for a 200 answer and on the UI thread, parses the JSON record and compares its
 * versionCode with the installed package's. Only a strictly higher code opens a dialog whose
 * positive button opens the record's url. Equal or lower codes end quietly. Bad JSON or a missing
 * required field ends with just a log line.
 */
package org.soldanex.memory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import org.json.JSONObject;

/**
 * Asks the server for the latest release, {versionCode, versionName, url, notes}, and offers it
 * when its versionCode is above the app's own.
 */
public class UpdateService implements OkHttpUtils.OnResponseCallBack {

    private static final String TAG = "EPC(>_<)";
    private static final String messageType_GetUpdate = "getUpdate";

    private Activity activity;

    public UpdateService(Activity activity) {
        this.activity = activity;
    }

    public void requestUpdate() {
        // The message type doubles as the method tag, and onResponse ignores it.
        OkHttpUtils.getAnnouncement(messageType_GetUpdate, this, activity, messageType_GetUpdate);
    }

    @Override
    public void onResponse(String result, String method) {
        try {
            JSONObject release = new JSONObject(result);
            int versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
            // Equal means up to date: a server code of 204 against an installed 204 returns here,
            // while 205 goes on to the dialog.
            if (release.getInt("versionCode") <= versionCode)
                return;

            // getString throws when url or versionName is missing, so no dialog appears; notes
            // uses optString and falls back to empty text.
            final String url = release.getString("url");
            AlertDialog.Builder pop = new AlertDialog.Builder(activity);
            pop.setIcon(R.drawable.icon);
            pop.setTitle("发现新版本：" + release.getString("versionName"));
            pop.setMessage(release.optString("notes"));
            pop.setPositiveButton("下载", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // ACTION_VIEW hands the link to whatever app handles it, such as a browser.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            });
            pop.setNegativeButton("以后再说", null);
            pop.show();
        } catch (Exception e) {
            Log.e(TAG, "requestUpdate", e);
        }
    }
}
