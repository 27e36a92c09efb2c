/*
 * A screen that only inherits BaseActivity's cached application object.
 */
package com.jaltato.xiaohacar.activitys;

public class BtSetActivity extends BaseActivity {
}
