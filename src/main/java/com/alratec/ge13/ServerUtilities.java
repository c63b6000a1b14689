/*
 * Posts the push registration id and CommonUtilities.DeviceId to the push server as one UTF-8 form
 * body. It marks the app registered on server through GCMRegistrar only after an HTTP 200 answer.
 * A non-200 answer or any IOException is only logged and leaves that flag as it was, so the
 * registration still counts as not sent.
 */
package com.alratec.ge13;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.taltevel.activity.CommonUtilities;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Registers the device with the app's push server.
 */
public final class ServerUtilities {
    static final String SERVER_URL = "http://m.vendor.example/push/mobileObjectFeed.action";
    private static final String TAG = "ServerUtilities";

    private ServerUtilities() {
    }

    /**
     * Sends regId and the device id to the push server, and marks the app registered on server
     * when the server accepts them.
     */
    static void register(Context context, String regId) {
        HttpURLConnection conn = null;
        try {
            // Each value is URL-encoded, so an '&' or '=' inside an id can't split the form
            // fields. String.valueOf turns a DeviceId that was never set into the text "null"
            // instead of throwing.
            byte[] body = ("regId=" + URLEncoder.encode(regId, "UTF-8")
                    + "&deviceId=" + URLEncoder.encode(String.valueOf(CommonUtilities.DeviceId), "UTF-8"))
                    .getBytes("UTF-8");
            conn = (HttpURLConnection) new URL(SERVER_URL).openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            // The byte count is known before the request is sent, so the body streams with a fixed
            // Content-Length and is not buffered by the connection.
            conn.setFixedLengthStreamingMode(body.length);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            // Returning here skips setRegisteredOnServer, so a rejected registration stays marked
            // as not sent.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "push server answered " + conn.getResponseCode());
                return;
            }
            GCMRegistrar.setRegisteredOnServer(context, true);
        } catch (IOException e) {
            Log.e(TAG, "can't register on the push server: " + e);
        } finally {
            // Runs on every path, the early return and the catch included, so the connection is
            // always released.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
