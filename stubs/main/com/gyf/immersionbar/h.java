package com.gyf.immersionbar;

import android.app.Activity;
import android.graphics.Color;
import android.view.Window;
import android.view.WindowManager;

/**
 * Stand-in (stubs/) for the status bar library's entry class, under the obfuscated name the app
 * calls: X2(activity) then O0() makes the activity's status bar transparent.
 */
public class h {
    private final Activity activity;

    private h(Activity activity) {
        this.activity = activity;
    }

    public static h X2(Activity activity) {
        return new h(activity);
    }

    public void O0() {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }
}
