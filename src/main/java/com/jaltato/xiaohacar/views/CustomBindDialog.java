/*
 * Steps the binding dialog through its states. Confirm moves from asking to binding and sends the
 * rider to the system Bluetooth settings. A later setState(3) from outside turns confirm into a
 * close button.
 */
package com.jaltato.xiaohacar.views;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.jaltato.xiaohacar.PhoneApplication;

/**
 * Binding the vehicle for sensing: state 0 asks, 1 binding (the rider pairs the vehicle in the
 * system's Bluetooth settings), 3 done. Mode 1 pairs the vehicle's HID, any other connects its audio.
 */
public class CustomBindDialog extends CustomDialog {
    private int bindMode;
    private int state;

    public CustomBindDialog(Activity activity) {
        super(activity);
        setOnDialogActionClickListener(new OnDialogActionClickListener() {
            @Override
            public void onCancelClick() {
                dismiss();
            }

            @Override
            public void onConfirmClick() {
                // In state 3 confirm only closes the dialog; in any other state it restarts the
                // binding step.
                if (state == 3) {
                    dismiss();
                    return;
                }
                setState(1);
                // In HID mode BleCTools.hidBinding is raised before leaving the app, and nothing
                // here clears it.
                if (bindMode == 1) {
                    ((PhoneApplication) activity.getApplication()).getBleCTools().hidBinding = true;
                }
                activity.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
            }

            @Override
            public void onTextTitleClick() {
            }
        });
    }

    /**
     * Overrides the base method and only records the mode, leaving message visibility untouched.
     * Call it before setState(1), whose text depends on it.
     */
    @Override
    public void setMode(int mode) {
        bindMode = mode;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        // States 0 and 2 only store the number and leave the texts as they are.
        if (state == 1) {
            setMessageText(bindMode == 1 ? "请在手机蓝牙设置中配对车辆,完成后返回" : "请在手机蓝牙设置中连接车辆蓝牙,完成后返回");
            setConfirmText("去设置");
        } else if (state == 3) {
            setMessageText(bindMode == 1 ? "HID感应配对完成" : "音频感应连接完成");
            setConfirmText("完成");
        }
    }
}
