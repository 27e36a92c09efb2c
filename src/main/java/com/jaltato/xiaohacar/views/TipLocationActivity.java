/*
 * Builds its whole screen in code, with no layout resource: one centred TextView at 18 sp showing
 * a fixed message, and nothing to press.
 */
package com.jaltato.xiaohacar.views;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/** Tells the rider that the vehicle needs the phone's location for this item. */
public class TipLocationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView tip = new TextView(this);
        tip.setGravity(Gravity.CENTER);
        tip.setTextSize(18);
        tip.setText("请打开手机定位，并允许本应用使用位置信息后再开启此功能");
        setContentView(tip);
    }
}
