/*
 * Reads and writes the app's one private preferences file, named xiaohacar. Writes use apply, so
 * they are saved in the background while getString sees them at once.
 */
package com.jaltato.xiaohacar.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SpHelper {
    private final SharedPreferences sp;

    public SpHelper(Context context) {
        sp = context.getSharedPreferences("xiaohacar", Context.MODE_PRIVATE);
    }

    public String getString(String key, String def) {
        return sp.getString(key, def);
    }

    public void putString(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public void putInt(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }
}
