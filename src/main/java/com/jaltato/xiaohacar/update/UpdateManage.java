/*
 * A singleton that asks the server whether the vehicle's firmware differs from the newest, keeps
 * the answer in updateInfo, then downloads that firmware to a file. Both steps run on their own
 * threads and call their listeners there, not on the main thread. download depends on an earlier
 * check that returned 1.
 */
package com.jaltato.xiaohacar.update;

import android.content.Context;

import com.jaltato.xiaohacar.PhoneApplication;
import com.jaltato.xiaohacar.http.HttpManager;

import org.json.JSONObject;

import java.io.File;

/** Checks the server for the vehicle's newest firmware and downloads it. */
public class UpdateManage {
    public interface UPdateChekLissenner {
        /** 1 a newer version (updateInfo holds it), 0 none, 2 a check already runs, -1 error. */
        void updateChekResult(int updateChekResult, String data);
    }

    public interface UPdateLissenner {
        /** 1 with the downloaded file's path, -1 with null. */
        void updateState(int updateState, String path);
    }

    private static UpdateManage instance;
    private final PhoneApplication app;
    private boolean checking;
    public JSONObject updateInfo;

    private UpdateManage(Context context) {
        app = (PhoneApplication) context.getApplicationContext();
    }

    public static synchronized UpdateManage getInstance(Context context) {
        // Rebuilt when called with a different application context, so the cached app always
        // matches the caller's.
        if (instance == null || instance.app != context.getApplicationContext()) {
            instance = new UpdateManage(context);
        }
        return instance;
    }

    public synchronized void checkUpdate(UPdateChekLissenner listener, int type) {
        // Reported at once on the caller's thread, so only one check runs at a time.
        if (checking) {
            listener.updateChekResult(2, null);
            return;
        }
        checking = true;
        // Read now, on the caller's thread, from the firmware version the vehicle last reported.
        String version = app.GetDevices();
        new Thread(() -> {
            int result;
            String data = null;
            try {
                data = HttpManager.getInstance(app).get("ota?type=" + type + "&version=" + version);
                JSONObject json = new JSONObject(data);
                // Uses plain string equality, not ordering, so any version that differs from the
                // current one, older or newer, counts as an update.
                if (json.getString("ota_version").equals(version)) {
                    result = 0;
                } else {
                    updateInfo = json;
                    result = 1;
                }
            } catch (Exception e) {
                result = -1;
            }
            // Cleared before the callback, so the listener may start another check from inside it.
            synchronized (this) {
                checking = false;
            }
            // data carries the raw body on success, and also on -1 when the body arrived but could
            // not be parsed.
            listener.updateChekResult(result, data);
        }).start();
    }

    /** Saves updateInfo's firmware as Update/ota_version beside the external cache folder. */
    public void download(UPdateLissenner listener, int type) {
        new Thread(() -> {
            String path;
            try {
                // Without an earlier result of 1, updateInfo is null and the catch reports -1.
                String name = updateInfo.getString("ota_version");
                // The file goes into an Update folder next to the external cache folder, named by
                // ota_version. A missing external cache also ends in -1.
                File file = new File(app.getExternalCacheDir().getParent() + "/Update/" + name);
                HttpManager.getInstance(app).download(updateInfo.getString("url"), file);
                path = file.getPath();
            } catch (Exception e) {
                path = null;
            }
            listener.updateState(path == null ? -1 : 1, path);
        }).start();
    }
}
