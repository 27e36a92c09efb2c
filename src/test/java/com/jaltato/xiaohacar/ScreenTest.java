/*
 * Tests the screen as it opens and its simpler controls: the values VehicleStandIn starts with,
 * the loading dialog while the vehicle has not reported, the switches' commands, battery lock,
 * lock distance and the rows that start other screens.
 */
package com.jaltato.xiaohacar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.jaltato.xiaohacar.activitys.BtSetActivity;
import com.jaltato.xiaohacar.activitys.EcuSetActivity;
import com.jaltato.xiaohacar.stubs.VehicleStandIn;
import com.jaltato.xiaohacar.views.LoadingDialog;

import org.junit.Test;

/** The screen's start, its switches, battery lock and distance, and its other screens. */
public class ScreenTest extends AppTest {
    @Test
    public void startShowsTheBoundVehiclesValues() throws Exception {
        open(new Intent());
        assertEquals("车辆设置", ((TextView) view(R.id.title_black_bar)).getText().toString());
        assertTrue(((Switch) view(R.id.switch_bt_voice_lock)).isChecked());
        assertFalse(((Switch) view(R.id.switch_bt_tone)).isChecked());
        assertEquals("未配对", ((TextView) view(R.id.text_ganying_mode)).getText().toString());
        assertEquals("B3-001_V1.0", ((TextView) view(R.id.txt_ota_version)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.set_card_password).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.jxs_mode).getVisibility());
        assertEquals(View.GONE, view(R.id.set_sos_phone).getVisibility());
        click(R.id.black_title_bar_goback);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void loadingShowsUntilTheVehicleReports() throws Exception {
        // The card layout JSON is stored before launch; its card_warnType of 1 later shows the
        // warnType row.
        app.getSpHelper().putString("sp_json_type", "{\"card_jsonversion\":1,\"card_warnType\":1}");
        // Waits for the link only, not run.connected(), so the screen opens before the vehicle
        // reports and the loading dialog is up.
        StandIns.waitFor(() -> app.getBleCTools().isConnected());
        screen = run.launch(new Intent());
        assertTrue(dialog() instanceof LoadingDialog && dialog().isShowing());
        assertEquals("加载中", text(dialog(), R.id.loading_text));
        // Set before the vehicle answers, so the mode label then reads the HID text.
        vehicle.hidPaired = 1;
        answer();
        assertFalse(dialog().isShowing());
        assertEquals("HID感应", ((TextView) view(R.id.text_ganying_mode)).getText().toString());
        assertEquals(1, app.cardWarnType);
        assertEquals(View.VISIBLE, view(R.id.set_card_warnType).getVisibility());
    }

    @Test
    public void switchesSendTheirCommandsAndTheVehicleReportsBack() throws Exception {
        open(new Intent());
        press(view(R.id.switch_auto_flame));
        // The vehicle and the app's copy must both change, so the command was sent and reported
        // back.
        assertEquals(0, vehicle.autoFlame);
        assertEquals(0, app.getBleCTools().autoFlameState);
        press(view(R.id.switch_bt_voice_lock));
        assertEquals(1, app.getBleCTools().voiceLockState);
        press(view(R.id.switch_bt_auto_lock));
        assertEquals(0, app.getBleCTools().autoLockState);
        press(view(R.id.switch_bt_tone));
        assertEquals(1, app.getBleCTools().toneState);
        // A second tone press sets the vehicle back to 0.
        press(view(R.id.switch_bt_tone));
        assertEquals(0, vehicle.tone);
    }

    @Test
    public void batteryLockAndLockDistance() throws Exception {
        open(new Intent());
        click(R.id.imag_betery_lock);
        assertEquals(1, app.getSetting(VehicleStandIn.BATTERY_LOCK_PARAM, 0));
        // Popup items map in reverse: item 0 sends 2, item 1 sends 1, item 2 sends 0.
        int[] sent = {2, 1, 0};
        for (int item = 0; item < 3; item++) {
            click(R.id.lin_lock_distance);
            // The distance menu is the latest PopupWindow's ListView; performItemClick goes
            // straight to its item listener.
            ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
            menu.performItemClick(null, item, 0);
            answer();
            assertEquals(sent[item], app.getSetting(VehicleStandIn.DISTANCE_PARAM, -1));
        }
        app.getBleCTools().disconnect();
        // With no link the row gives the fixed toast.
        click(R.id.lin_lock_distance);
        assertEquals("蓝牙未连接", toast());
    }

    @Test
    public void rowsOpenTheirScreens() throws Exception {
        open(new Intent());
        click(R.id.lin_btpower);
        // started() takes each intent off the queue, so the second check sees only the ECU
        // screen's.
        assertEquals(BtSetActivity.class, started());
        click(R.id.contor_mode);
        assertEquals(EcuSetActivity.class, started());
    }
}
