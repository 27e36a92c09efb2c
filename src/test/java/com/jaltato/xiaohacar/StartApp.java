/*
 * Runs the app's start as one test and saves a picture of the screen: it uses StandIns directly,
 * not AppTest, waits for the vehicle, launches, lets it answer, then draws the decor view into a
 * bitmap.
 */
package com.jaltato.xiaohacar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.jaltato.xiaohacar.stubs.VehicleStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The app's start under Robolectric (README): the bound vehicle seeded, the server and vehicle
 * stand-ins running, the launcher activity opened, and the screen written to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BoundVehicleApplication.class, qualifiers = "w400dp-h1000dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        StandIns run = new StandIns();
        try {
            run.connected();
            Activity activity = run.launch(new Intent());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * VehicleStandIn.LATENCY_MS));
            View screen = activity.getWindow().getDecorView();
            // NATIVE graphics mode makes draw fill real pixels; at xhdpi, 2 px per dp, the 400 by
            // 1000 dp qualifiers give an 800 by 2000 px display.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The target folder must already exist, or opening the file throws.
            try (OutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            // With no @After here, finally stops the server even when a step fails.
            run.server.stop();
        }
    }
}
