/*
 * Shows the dialog_loading layout as a plain Dialog; setLoadingText looks up loading_text on each
 * call, so it works any time after construction.
 */
package com.jaltato.xiaohacar.views;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.jaltato.xiaohacar.R;

public class LoadingDialog extends Dialog {
    public LoadingDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_loading);
    }

    public void setLoadingText(String text) {
        ((TextView) findViewById(R.id.loading_text)).setText(text);
    }
}
