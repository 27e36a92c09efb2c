/*
 * The Application that the tests' @Config installs: it seeds the bound vehicle and grants
 * permissions, then runs PhoneApplication's own start.
 */
package com.jaltato.xiaohacar;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

/**
 * PhoneApplication as a rider who bound a vehicle earlier starts it: the vehicle's MAC and serial
 * in the app's preferences and the permissions granted, before PhoneApplication starts.
 */
public class BoundVehicleApplication extends PhoneApplication {
    public static final String MAC = "11:22:33:44:55:66";
    public static final String SN = "XH2024000123";

    @Override
    public void onCreate() {
        // commit, not apply, and both steps come before super.onCreate, so PhoneApplication's
        // start already finds the binding and the permissions.
        getSharedPreferences("xiaohacar", MODE_PRIVATE).edit()
                .putString("sp_bind_mac", MAC).putString("sp_bind_sn", SN).commit();
        shadowOf(this).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        super.onCreate();
    }
}
