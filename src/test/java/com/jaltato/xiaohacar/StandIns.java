/*
 * Brings up the server and vehicle for one run: the server on base_url's port with its firmware
 * folder and activation list, and the vehicle under the bound MAC, attached at once; connected and
 * launch then open the screen, and waitFor drives clock and threads until a condition holds.
 */
package com.jaltato.xiaohacar;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.jaltato.xiaohacar.stubs.ServerStandIn;
import com.jaltato.xiaohacar.stubs.VehicleStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The app as the README's start runs it: the server and vehicle stand-ins up for the bound vehicle. */
public class StandIns {
    public final PhoneApplication app = (PhoneApplication) RuntimeEnvironment.getApplication();
    public final ServerStandIn server;
    public final VehicleStandIn vehicle;

    public StandIns() throws Exception {
        // getPort() is -1 when base_url names no port; the stubs paths are relative to the working
        // directory.
        server = new ServerStandIn(URI.create(app.getString(R.string.base_url)).getPort(),
                new File("stubs/server/firmware"),
                new File("stubs/server/activated.txt"));
        vehicle = new VehicleStandIn(BoundVehicleApplication.MAC, "stubs/vehicle.properties");
        vehicle.attach();
    }

    /** Lets the vehicle connect and report before the screen opens. */
    public void connected() {
        waitFor(() -> app.getBleCTools().infoCount > 0);
    }

    /** Opens the launcher activity of the manifest, with the given extras. */
    public Activity launch(Intent extras) throws ClassNotFoundException {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Only the given intent's extras are copied; its action and component are ignored.
        intent.putExtras(extras);
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup() runs create, start and resume and shows the window, so the screen is ready on
        // return.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper, its clock and the app's threads until done holds, or fails after 10 s. */
    public static void waitFor(BooleanSupplier done) {
        // The deadline is wall-clock, while each round advances the virtual clock 10 ms and sleeps
        // 5 ms for the app's own threads; a condition already true returns at once.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
