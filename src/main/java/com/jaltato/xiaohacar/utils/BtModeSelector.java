/*
 * Shows a new dialog from the dialog_mode layout whose radio group picks the sensing mode. Any
 * check closes the dialog, then forwards the group and the checked id to the caller's listener.
 */
package com.jaltato.xiaohacar.utils;

import android.app.Activity;
import android.app.Dialog;
import android.widget.RadioGroup;

import com.jaltato.xiaohacar.PhoneApplication;
import com.jaltato.xiaohacar.R;

/** The sensing mode dialog: HID or audio; the choice goes to the listener and closes it. */
public class BtModeSelector {
    private static final BtModeSelector INSTANCE = new BtModeSelector();

    public static BtModeSelector getInstance() {
        return INSTANCE;
    }

    public void showModeDialog(Activity activity, RadioGroup.OnCheckedChangeListener listener, PhoneApplication app) {
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.dialog_mode);
        RadioGroup group = dialog.findViewById(R.id.mode_group);
        group.setOnCheckedChangeListener((g, checkedId) -> {
            // Dismissed before forwarding, so the listener runs with the dialog already gone.
            dialog.dismiss();
            listener.onCheckedChanged(g, checkedId);
        });
        dialog.show();
    }
}
