/*
 * Sends one GET per call to the server address from the string resource serverUrl with messageType
 * appended, through a single shared OkHttpClient, and hands the body to the caller on the
 * activity's UI thread. The method tag is passed back to OnResponseCallBack unchanged, so one
 * callback can tell several request kinds apart. getAnnouncement only queues the call and returns
 * before any answer arrives.
 */
package org.soldanex.memory;

import android.app.Activity;
import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Requests to the app's server, whose base address is the string resource serverUrl.
 */
public class OkHttpUtils {

    private static final String TAG = "EPC(>_<)";

    /**
     * One client for every request, so its connection pool and worker threads are shared.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public interface OnResponseCallBack {
        void onResponse(String result, String method);
    }

    /**
     * Asks the server for messageType. Only a 200 answer reaches callBack, on the UI thread;
     * failures are logged.
     */
    public static void getAnnouncement(final String messageType, final OnResponseCallBack callBack,
                                       final Activity activity, final String method) {
        Request request = new Request.Builder()
                .url(activity.getString(R.string.serverUrl) + messageType)
                .build();
        // enqueue runs both callbacks on an OkHttp worker thread, not on the UI thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, messageType + " failed", e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The whole body is read here on the worker thread, so the UI callback gets a
                // plain String.
                final String result = response.body().string();
                if (response.code() != 200) {
                    Log.e(TAG, messageType + " answered " + response.code());
                    return;
                }
                // Views may only be touched on the UI thread, so the callback is posted there;
                // result and method are final so the Runnable can capture them.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onResponse(result, method);
                    }
                });
            }
        });
    }
}
