/*
 * Builds a dialog in code: a WebView showing the given page above a single button that closes it.
 */
package com.jaltato.xiaohacar.utils;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

public class DialogUtils {
    private static final DialogUtils INSTANCE = new DialogUtils();

    public static DialogUtils getInstance() {
        return INSTANCE;
    }

    /** Shows the page at url with one button of the given text that closes it. */
    public void showWebTip(Activity activity, String url, String buttonText) {
        Dialog dialog = new Dialog(activity);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        WebView web = new WebView(activity);
        web.loadUrl(url);
        // Height 0 with weight 1 lets the page take all the height the button leaves.
        layout.addView(web, new LinearLayout.LayoutParams(-1, 0, 1));
        Button button = new Button(activity);
        button.setText(buttonText);
        button.setOnClickListener(v -> dialog.dismiss());
        layout.addView(button);
        // Width matches the parent, and the page and button share a height of 900 pixels.
        dialog.setContentView(layout, new LinearLayout.LayoutParams(-1, 900));
        dialog.show();
    }
}
