package com.jieli.jl_bt_ota.interfaces;

import com.jieli.jl_bt_ota.model.i.b_2;

/** Stand-in (stubs/) for the OTA library's upgrade callback. */
public interface IUpgradeCallback {
    void onStartOTA();

    void onNeedReconnect(String address, boolean isRemiandAndRemoveBefore);

    /** type 0 while the file is checked, 1 while it is sent; progress in percent. */
    void onProgress(int type, float progress);

    void onStopOTA();

    void onCancelOTA();

    void onError(b_2 error);
}
