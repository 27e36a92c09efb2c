/*
 * Wraps one OtaManager from the jl_bt_ota library per activity and passes calls straight through
 * to it. prepare hands it the bound vehicle's MAC, read from PhoneApplication. startOTA passes on
 * the given IUpgradeCallback, and release frees the manager when the screen is done with it.
 */
package com.jaltato.xiaohacar.update;

import android.app.Activity;

import com.jaltato.xiaohacar.PhoneApplication;
import com.jieli.jl_bt_ota.OtaManager;
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;

/** The vehicle's firmware update, through the OTA library's manager. */
public class OtaUpdater {
    public static final String TAG = "OtaUpdater";
    private final Activity activity;
    private final OtaManager manager = new OtaManager();

    public OtaUpdater(Activity activity) {
        this.activity = activity;
    }

    /** Readies the update for the bound vehicle. */
    public void prepare() {
        manager.prepare(((PhoneApplication) activity.getApplication()).mUserInfo.btMac);
    }

    public OtaManager.Config getOtaConfig() {
        return manager.getConfig();
    }

    public void startOTA(IUpgradeCallback callback) {
        manager.startOTA(callback);
    }

    public void release() {
        manager.release();
    }
}
