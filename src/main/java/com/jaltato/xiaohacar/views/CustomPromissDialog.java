/*
 * Collects permission entries with addPermission, then showDialog builds one row per entry and
 * shows the dialog. Each row's button either asks the system for the permission or opens the app's
 * settings page. Button labels and enabled states follow the real grant state through
 * refreshPermissions, and a request's answer through onPermissionResult. The dialog receives no
 * results by itself, so these updates happen only when its owner calls those methods.
 */
package com.jaltato.xiaohacar.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jaltato.xiaohacar.R;

import java.util.ArrayList;
import java.util.List;

/** Asks for permissions: a row each, with its name, what it is for and a button that requests it. */
public class CustomPromissDialog extends Dialog {
    private static class Permission {
        String name;
        String description;
        String permission;
        int requestCode;
        int mode;
        /**
         * Stays null until showDialog builds the row, which is why showGranted checks it.
         */
        Button button;
    }

    private final Activity activity;
    private final List<Permission> permissions = new ArrayList<>();
    private final LinearLayout list;

    public CustomPromissDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        setContentView(R.layout.dialog_permission);
        list = findViewById(R.id.permission_list);
        findViewById(R.id.permission_close).setOnClickListener(v -> dismiss());
    }

    public void clearPermissions() {
        permissions.clear();
        // Removes the rows as well, so the dialog shows nothing until entries are added and
        // showDialog runs again.
        list.removeAllViews();
    }

    public void setTitleText(String text) {
        ((TextView) findViewById(R.id.permission_title)).setText(text);
    }

    public void setMessageText(String text) {
        ((TextView) findViewById(R.id.permission_message)).setText(text);
    }

    /** 1: a button to close it without granting; 0: none. */
    public void setMode(int mode) {
        findViewById(R.id.permission_close).setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
    }

    /** mode 0 asks the system's permission dialog; any other opens the app's settings page. */
    public void addPermission(String name, String description, String permission, int requestCode, int mode) {
        Permission p = new Permission();
        p.name = name;
        p.description = description;
        p.permission = permission;
        p.requestCode = requestCode;
        p.mode = mode;
        // Only recorded here; no row appears until showDialog runs. Entries may share a request
        // code.
        permissions.add(p);
    }

    public void showDialog() {
        // Rows are rebuilt on every call, so repeated calls do not duplicate them and new buttons
        // replace the old ones.
        list.removeAllViews();
        for (Permission p : permissions) {
            LinearLayout row = new LinearLayout(getContext());
            TextView text = new TextView(getContext());
            text.setText(p.name + "\n" + p.description);
            // Width 0 with weight 1 gives the text all the width the button leaves.
            row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
            p.button = new Button(getContext());
            p.button.setOnClickListener(v -> {
                if (p.mode == 0) {
                    // The answer goes to the activity's permission-result callback under
                    // requestCode, not to this dialog.
                    activity.requestPermissions(new String[]{p.permission}, p.requestCode);
                } else {
                    // Opening the settings page returns no result, so a grant made there shows
                    // only after refreshPermissions runs again.
                    activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null)));
                }
            });
            row.addView(p.button);
            list.addView(row);
        }
        // Labels are set from the current grant state before showing, so entries already granted
        // start disabled.
        refreshPermissions();
        show();
    }

    public void refreshPermissions() {
        for (Permission p : permissions) {
            showGranted(p, ContextCompat.checkSelfPermission(activity, p.permission)
                    == PackageManager.PERMISSION_GRANTED);
        }
    }

    /** granted: 1 granted, 0 refused. */
    public void onPermissionResult(int requestCode, int granted) {
        for (Permission p : permissions) {
            // Every entry with this code is updated, so entries sharing a code change together.
            if (p.requestCode == requestCode) {
                showGranted(p, granted == 1);
            }
        }
    }

    private void showGranted(Permission p, boolean granted) {
        if (p.button != null) {
            p.button.setText(granted ? "已授权" : "去授权");
            // A granted entry's button is disabled, while a refused one stays clickable so the
            // user can ask again.
            p.button.setEnabled(!granted);
        }
    }
}
