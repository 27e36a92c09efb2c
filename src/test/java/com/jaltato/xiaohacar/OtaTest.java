/*
 * Tests the firmware update through the progress dialog: waitForTitle polls in real time while
 * download and upgrade run on other threads, button checks the label before pressing, and autoOta
 * stores a firmware path and opens the screen with isota set.
 */
package com.jaltato.xiaohacar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/** The firmware update from the OTA row and from intent extra isota. */
public class OtaTest extends AppTest {
    private String title() {
        return text(dialog(), R.id.progress_title);
    }

    private void waitForTitle(String title) {
        StandIns.waitFor(() -> dialog() != null && title.equals(title()));
    }

    private void button(String text) {
        assertEquals(text, text(dialog(), R.id.progress_button));
        dialog().findViewById(R.id.progress_button).performClick();
    }

    @Test
    public void otaRowChecksDownloadsAndUpdates() throws Exception {
        open(new Intent());
        click(R.id.lin_btota);
        // The vehicle starts at B3-001_V1.0 and the download is named B3-001_V1.1, so an update is
        // found.
        waitForTitle("检测到新版本，确认升级");
        button("确认");
        button("升级");
        waitForTitle("下载成功,开始升级");
        File firmware = new File(app.getExternalCacheDir().getParent() + "/Update/B3-001_V1.1");
        // The download lands in Update beside the external cache, 1500 bytes long, and is removed
        // once the update is done.
        assertTrue(Files.readAllBytes(firmware.toPath()).length == 1500);
        waitForTitle("更新完成");
        assertEquals("100%", text(dialog(), R.id.progress_text));
        assertFalse(firmware.exists());
        // One more GATT to the bound MAC after 3 s shows the app reconnects after the update.
        int gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BoundVehicleApplication.MAC))
                .getBluetoothGatts().size();
        idle(3000);
        answer();
        assertEquals(gatts + 1, shadowOf(BluetoothAdapter.getDefaultAdapter()
                .getRemoteDevice(BoundVehicleApplication.MAC)).getBluetoothGatts().size());
        assertTrue(app.getBleCTools().isConnected());
        button("返回");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void sameVersionNeedsNoUpdate() throws Exception {
        vehicle.firmware = "B3-001_V1.1";
        open(new Intent());
        click(R.id.lin_btota);
        StandIns.waitFor(() -> "无需更新".equals(toast()));
    }

    private void autoOta(String path) throws Exception {
        app.mUserInfo.otaPath = path;
        app.getSpHelper().putString("sp_location_ota_path", path);
        open(new Intent().putExtra("isota", true));
    }

    @Test
    public void autoOtaRunsFromTheStoredFile() throws Exception {
        File file = File.createTempFile("firmware", ".bin");
        // 700 bytes give OtaManager three 256-byte steps per pass: 36.6, 73.1 and 100 percent.
        Files.write(file.toPath(), new byte[700]);
        autoOta(file.getPath());
        waitForTitle("更新完成");
        assertFalse(file.exists());
        // After success the stored path reads "0".
        assertEquals("0", app.getSpHelper().getString("sp_location_ota_path", null));
    }

    @Test
    public void emptyOrMissingFirmwareFails() throws Exception {
        File empty = File.createTempFile("firmware", ".bin");
        autoOta(empty.getPath());
        // An empty file fails inside OtaManager; the dialog then offers a retry button and its
        // text starts with the error prefix.
        StandIns.waitFor(() -> dialog() != null && "重新升级".equals(text(dialog(), R.id.progress_button)));
        assertTrue(text(dialog(), R.id.progress_text).startsWith("升级出错"));
        screen.finish();

        autoOta(empty.getPath() + ".missing");
        // A missing file gives a toast instead of the dialog's error, and the stored path is reset
        // as well.
        assertEquals("固件已删除,无法更新", toast());
        assertEquals("0", app.getSpHelper().getString("sp_location_ota_path", null));
    }
}
