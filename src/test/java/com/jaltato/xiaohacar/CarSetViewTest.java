/*
 * Tests the CarSetView rows: each press goes through AppTest.press, then the last frame
 * VehicleStandIn received is compared byte for byte, and the setting the vehicle reports back to
 * the app is checked.
 */
package com.jaltato.xiaohacar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Switch;
import android.widget.TextView;

import com.jaltato.xiaohacar.views.CustomBindDialog;
import com.jaltato.xiaohacar.views.TipLocationActivity;

import org.junit.Test;

/** Each CarSetView row's switch takes its own type's branch; refresh and the row callback. */
public class CarSetViewTest extends AppTest {
    private Switch row(int id) {
        // Every row holds its own carset_switch, so the lookup starts at the row.
        return view(id).findViewById(R.id.carset_switch);
    }

    private byte[] last() {
        return vehicle.received.get(vehicle.received.size() - 1);
    }

    private void sends(int rowId, int... frame) {
        press(row(rowId));
        byte[] expected = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) {
            // Frame bytes are given as ints and narrowed, so a value above 127 would wrap
            // negative.
            expected[i] = (byte) frame[i];
        }
        assertArrayEquals(expected, last());
    }

    @Test
    public void paramRowsSendTheirParameterAndTheVehicleReportsIt() throws Exception {
        open(new Intent());
        // Each entry is row id, parameter, value after the first press and value after the second;
        // every press must send 2, parameter, value. warnType sends 1 both times, so a second
        // press leaves it on, and nfc_433 goes to 16, not 0.
        int[][] rows = {{R.id.set_card_autoFlame, 2, 1, 0}, {R.id.set_card_warnType, 6, 1, 1},
                {R.id.set_card_keydcf, 57, 1, 0}, {R.id.set_card_carspeedWarnSwitch, 3, 1, 0},
                {R.id.set_cardaymodeSwitch, 8, 1, 0}, {R.id.set_card_nfc_433, 9, 1, 16},
                {R.id.set_card_yingxiao, 0x3e, 1, 0}, {R.id.set_cartimeSwitch, 7, 1, 0}};
        for (int[] r : rows) {
            sends(r[0], 2, r[1], r[2]);
            // The default of -1 makes a setting the vehicle never reported fail.
            assertEquals(r[2], app.getSetting(r[1], -1));
            sends(r[0], 2, r[1], r[3]);
            assertEquals(r[3], app.getSetting(r[1], -1));
        }
        assertEquals("该功能暂不能关闭", toast());
        assertEquals(5, vehicle.time[0]);
    }

    @Test
    public void stateRowsSendStateModeAndLinkChanges() throws Exception {
        open(new Intent());
        sends(R.id.set_card_autolock, 3, 0, 3);
        sends(R.id.set_card_autolock, 3, 0, 0);
        int frames = vehicle.received.size();
        // The navigation row sends no frame; it only sets naviSync.
        press(row(R.id.set_carnaviSwitch));
        assertEquals(frames, vehicle.received.size());
        assertEquals(1, app.naviSync);

        sends(R.id.set_card_wugankongche, 4, 3);
        // The second press must show the tip once and leave a CustomBindDialog as the latest
        // dialog.
        press(row(R.id.set_card_wugankongche));
        assertTrue(app.hasShownTip);
        assertTrue(dialog() instanceof CustomBindDialog);
        sends(R.id.set_card_wugankongche, 4, 3);
        sends(R.id.set_card_wugankongche, 3, 0, 3);
        assertEquals(4, vehicle.mode);

        press(row(R.id.set_card_btcall));
        answer();
        assertEquals(1, app.getSetting(14, 0));
        assertTrue(app.getBleCTools().isConnected());
        press(row(R.id.set_card_carKeyStarType));
        // The key-start press drops the Bluetooth link, so it is reconnected to the bound MAC
        // before the next press.
        assertFalse(app.getBleCTools().isConnected());
        app.getBleCTools().reconnect(BoundVehicleApplication.MAC);
        answer();
        // setChecked is not a press, so this only resets the switch; the next press turns the row
        // on and must send 3, 0, 3.
        row(R.id.set_card_carKeyStarType).setChecked(false);
        sends(R.id.set_card_carKeyStarType, 3, 0, 3);
    }

    @Test
    public void warnTypeOpensTheLocationTipWhileTheVehicleAsks() throws Exception {
        // With deviceState 1 the warnType press opens TipLocationActivity, and parameter 6 never
        // reaches the vehicle.
        vehicle.deviceState = 1;
        open(new Intent());
        press(row(R.id.set_card_warnType));
        assertEquals(TipLocationActivity.class, started());
        assertFalse(vehicle.params.containsKey(6));
    }

    @Test
    public void refreshShowsStoredValuesAndMinutes() throws Exception {
        // Seeded before the screen opens, so the speed-warn row, whose parameter is 3 above,
        // starts checked.
        vehicle.params.put(3, 1);
        open(new Intent());
        press(row(R.id.set_card_autolock));
        press(view(R.id.switch_bt_tone));
        assertTrue(row(R.id.set_card_carspeedWarnSwitch).isChecked());
        assertTrue(row(R.id.set_card_autolock).isChecked());
        // Autolock's value 3, as sent in the test above, appears in the row's message as minutes.
        assertEquals("3分钟", ((TextView) view(R.id.set_card_autolock).findViewById(R.id.carset_txt_msg)).getText().toString());
    }
}
