/*
 * Static wrappers over android.util.Log: print logs at debug level, i at info level.
 */
package com.jaltato.xiaohacar.log;

import android.util.Log;

public class LogUtils {
    public static void print(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
