/*
 * Base screen that stores the shared PhoneApplication in app before the superclass's onCreate
 * runs, so subclass code can use it at once.
 */
package com.jaltato.xiaohacar.activitys;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.jaltato.xiaohacar.PhoneApplication;

public class BaseActivity extends AppCompatActivity {
    protected PhoneApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (PhoneApplication) getApplication();
        super.onCreate(savedInstanceState);
    }
}
