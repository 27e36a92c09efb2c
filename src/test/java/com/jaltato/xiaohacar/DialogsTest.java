/*
 * Tests the screen's dialogs against the server and vehicle: enter types into dialog_input and
 * confirms, dealer opens the dealer row and waits in real time because the server answers on its
 * own thread, and bind walks a CustomBindDialog from state 0 to 1.
 */
package com.jaltato.xiaohacar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.jaltato.xiaohacar.activitys.JinXiaoShangSetActivity;
import com.jaltato.xiaohacar.views.CustomBindDialog;
import com.jaltato.xiaohacar.views.CustomPromissDialog;
import com.jaltato.xiaohacar.views.DialogView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The screen's dialogs: dealer, password, sensing mode and storage permission. */
public class DialogsTest extends AppTest {
    private void enter(Dialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.dialog_input)).setText(text);
        dialog.findViewById(R.id.dialog_confirm).performClick();
        answer();
    }

    private void dealer() {
        int toasts = ShadowToast.shownToastCount();
        click(R.id.jxs_mode);
        // isShowing is needed because dialog() still returns a dismissed dialog; a new toast also
        // counts as the server's answer.
        StandIns.waitFor(() -> dialog() != null && dialog().isShowing() || ShadowToast.shownToastCount() > toasts);
    }

    @Test
    public void dealerRowAsksTheServer() throws Exception {
        open(new Intent());
        dealer();
        assertTrue(dialog() instanceof DialogView);
        assertEquals("高级设置", text(dialog(), R.id.dialog_title));
        // A wrong password gives the fixed toast; 000123, the last six characters of the seeded
        // serial, opens the dealer screen.
        enter(dialog(), "111111");
        assertEquals("密码不对", toast());
        dealer();
        enter(dialog(), "000123");
        assertEquals(JinXiaoShangSetActivity.class, started());

        // Another serial gets an AlertDialog, found by the androidx alertTitle id, instead of the
        // input dialog.
        app.mUserInfo.btSn = "XH2024999999";
        dealer();
        assertEquals("设备未授权", text(dialog(), androidx.appcompat.R.id.alertTitle));
        dialog().dismiss();
        run.server.stop();
        dealer();
        // With the server down, the toast carries the connection error's refused text.
        assertTrue(toast().contains("refused"));
    }

    @Test
    public void passwordIsCheckedSentAndAnswered() throws Exception {
        open(new Intent());
        click(R.id.set_card_password);
        Dialog dialog = dialog();
        // Each pair is an input and the toast it must give; the same dialog stays up, so the
        // reference is reused.
        String[][] refused = {{"", "密码不能为空"}, {"12", "密码只支持3位数"}, {"000", "密码太过于简单"}};
        for (String[] input : refused) {
            enter(dialog, input[0]);
            assertEquals(input[1], toast());
        }
        enter(dialog, "123");
        assertEquals(123, vehicle.password);
        assertEquals("设置成功", toast());
        assertFalse(dialog.isShowing());

        app.getBleCTools().disconnect();
        click(R.id.set_card_password);
        enter(dialog(), "456");
        // Without a link nothing answers; this moves the virtual clock on so the failure toast can
        // appear.
        idle(5000);
        assertEquals("设置失败", toast());
    }

    private CustomBindDialog bind(int choice) {
        click(R.id.bt_set_item_img);
        ((RadioButton) dialog().findViewById(choice)).performClick();
        CustomBindDialog bind = (CustomBindDialog) dialog();
        assertEquals(0, bind.getState());
        bind.findViewById(R.id.dialog_confirm).performClick();
        assertEquals(1, bind.getState());
        // Confirming in state 0 moves to state 1 and starts the system Bluetooth settings, taking
        // that intent off the queue.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        return bind;
    }

    @Test
    public void sensingModeBindsHidOrAudio() throws Exception {
        open(new Intent());
        CustomBindDialog hid = bind(R.id.car_set_radiobtn_hid);
        assertTrue(app.getBleCTools().hidBinding);
        // Either pairing, HID or not, must bring the dialog to state 3.
        vehicle.pair(true);
        answer();
        assertEquals(3, hid.getState());
        hid.findViewById(R.id.dialog_confirm).performClick();

        CustomBindDialog audio = bind(R.id.car_set_radiobtn_spp);
        vehicle.pair(false);
        answer();
        assertEquals(3, audio.getState());
        assertTrue(vehicle.sensingSetUp);

        app.getBleCTools().disconnect();
        // Long-pressing text_jiange with no link gives the fixed toast.
        view(R.id.text_jiange).performLongClick();
        assertEquals("车辆蓝牙未连接，请到车况界面刷新蓝牙连接", toast());
    }

    @Test
    public void storagePermissionIsAskedWhileMissing() throws Exception {
        // Denied before the screen opens, so it shows a CustomPromissDialog at once.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(new Intent());
        CustomPromissDialog dialog = (CustomPromissDialog) dialog();
        assertTrue(dialog.isShowing());
        // The request button is the second child of the first row in permission_list.
        Button request = (Button) ((android.view.ViewGroup) ((android.view.ViewGroup)
                dialog.findViewById(R.id.permission_list)).getChildAt(0)).getChildAt(1);
        request.performClick();
        assertEquals(33, shadowOf(screen).getLastRequestedPermission().requestCode);
        // Robolectric records the request but never answers it, so the result is fed in by hand; 0
        // is PERMISSION_GRANTED.
        screen.onRequestPermissionsResult(33, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        assertEquals("已授权", request.getText().toString());
    }
}
