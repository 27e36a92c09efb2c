/*
 * A screen whose static isBinding flag is shared across the whole process.
 */
package com.jaltato.xiaohacar.activitys;

public class BindingDeviceActivity extends BaseActivity {
    /** True while a vehicle is being bound. */
    public static boolean isBinding;
}
