/*
 * Talks to one HTTP server whose base URL comes from a string resource, as a process-wide
 * singleton built on the application context. get and download both go through copy, which streams
 * one GET response into an output stream. checkActivation runs get on a fresh thread and hands the
 * verdict to the main thread.
 */
package com.jaltato.xiaohacar.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jaltato.xiaohacar.R;
import com.jaltato.xiaohacar.http.interfaces.HttpResultListener;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** The maker's server, at the base_url resource. */
public class HttpManager {
    private static HttpManager instance;
    private final String baseUrl;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private HttpManager(Context context) {
        baseUrl = context.getString(R.string.base_url);
    }

    public static synchronized HttpManager getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, not the caller's, so an activity passed in is not
            // held by the singleton.
            instance = new HttpManager(context.getApplicationContext());
        }
        return instance;
    }

    /** Whether the vehicle of serial sn has its advanced functions activated; answers on the main thread. */
    public void checkActivation(String sn, HttpResultListener.HttpRemoteControlListener listener) {
        new Thread(() -> {
            String error;
            try {
                // Any failure, whether network, a non-200 status or JSON without a code, lands in
                // the catch and reaches fail with the exception message.
                JSONObject json = new JSONObject(get("activation?sn=" + URLEncoder.encode(sn, "UTF-8")));
                if (json.getInt("code") == 0) {
                    mainHandler.post(listener::success);
                    return;
                }
                // A non-zero code fails with the server's msg, or with null when the server sends
                // none.
                error = json.optString("msg", null);
            } catch (Exception e) {
                error = e.getMessage();
            }
            // Copied into an effectively final local because error is assigned on two paths and
            // the lambda cannot capture it.
            String message = error;
            mainHandler.post(() -> listener.fail(message));
        }).start();
    }

    /** GET path under the base URL; the body as text. */
    public String get(String path) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        copy(path, body);
        return body.toString("UTF-8");
    }

    /** GET path under the base URL into file. */
    public void download(String path, File file) throws IOException {
        // Creates missing parent folders; file must have a parent path.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            copy(path, out);
        }
    }

    private void copy(String path, OutputStream out) throws IOException {
        // path is appended to baseUrl exactly as given, with no separator added.
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        try {
            // Any status but 200 throws before the body is read.
            if (connection.getResponseCode() != 200) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                // read returns -1 at end of stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
        } finally {
            // Runs on success and failure alike, so the connection is always released.
            connection.disconnect();
        }
    }
}
