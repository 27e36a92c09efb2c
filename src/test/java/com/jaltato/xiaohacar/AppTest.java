/*
 * Base of the screen tests: each test gets a fresh StandIns and keeps its app and vehicle, and the
 * server is stopped afterwards; open waits for the vehicle's first report before launching, and
 * the helpers press, click and read dialogs and toasts, letting the vehicle answer on the virtual
 * clock.
 */
package com.jaltato.xiaohacar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jaltato.xiaohacar.stubs.VehicleStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Each test starts as the README's start does: the bound vehicle seeded, the stand-ins up. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BoundVehicleApplication.class)
public abstract class AppTest {
    protected StandIns run;
    protected PhoneApplication app;
    protected VehicleStandIn vehicle;
    protected Activity screen;

    @Before
    public void startApp() throws Exception {
        run = new StandIns();
        app = run.app;
        vehicle = run.vehicle;
    }

    @After
    public void stopServer() {
        run.server.stop();
    }

    /** Opens the screen once the vehicle has reported, and lets the vehicle answer its query. */
    protected Activity open(Intent extras) throws Exception {
        // Without this wait the screen opens before the vehicle has reported and shows its loading
        // dialog, as ScreenTest checks.
        run.connected();
        screen = run.launch(extras);
        answer();
        return screen;
    }

    protected static void idle(long ms) {
        // Advances only the main looper's virtual clock and runs what is posted up to then; other
        // threads get no real time from it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the vehicle answer. */
    protected static void answer() {
        idle(3 * VehicleStandIn.LATENCY_MS);
    }

    protected <T extends View> T view(int id) {
        return screen.findViewById(id);
    }

    protected void click(int id) {
        view(id).performClick();
        answer();
    }

    /** The rider presses a switch. */
    protected static void press(CompoundButton button) {
        // isPressed() is true during the click, so listeners that check it take the change as the
        // rider's and not as a setChecked call.
        button.setPressed(true);
        button.performClick();
        button.setPressed(false);
        answer();
    }

    protected static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected Class<?> started() throws ClassNotFoundException {
        // The intent is taken off the queue, so each call sees the next start; null when nothing
        // started, and only intents that name a component can be read.
        Intent next = shadowOf(screen).getNextStartedActivity();
        return next == null ? null : Class.forName(next.getComponent().getClassName());
    }
}
