/*
 * Owns the single Bluetooth LE link to the bound vehicle. It turns app calls into short byte
 * frames, and turns notified frames back into app state. connect closes any earlier link, then the
 * GATT callbacks run in order: connected, services discovered, notifications enabled through a
 * descriptor write. Only after that write does the write characteristic get set, which is what
 * isConnected tests, and a car-info query go out. onFrame dispatches incoming frames by type,
 * either into PhoneApplication's setters or out to the registered listeners. Listener calls made
 * from these callbacks arrive on the Bluetooth stack's thread, not the main thread.
 */
package com.jaltato.xiaohacar.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.jaltato.xiaohacar.PhoneApplication;
import com.jaltato.xiaohacar.log.LogUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The link to the vehicle: one GATT service, frames written to WRITE_UUID and notified on
 * NOTIFY_UUID; the first byte of a frame is its type.
 */
@SuppressLint("MissingPermission")
public class BleCTools {
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    /**
     * The standard Client Characteristic Configuration descriptor, written to switch the vehicle's
     * notifications on.
     */
    public static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final String TAG = "BleCTools";

    public interface BleLissenner {
        void onBleState(int state, int newStatus);

        void onBleMsg(int state, String data);

        void getdate(byte[] dates, int len);

        /** Vehicle info has arrived. */
        void onBleHealderMsg();

        void onBleCommonMsg(int state);
    }

    private final PhoneApplication app;
    /**
     * Keyed by tag, so adding with a tag already present replaces its listener. Iteration keeps
     * first-insertion order.
     */
    private final Map<String, BleLissenner> listeners = new LinkedHashMap<>();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;

    /**
     * The device from the latest connect call; it is kept even after the link drops.
     */
    public BluetoothDevice connectedDevice;
    public int connectMode;
    public boolean hidBinding;
    /**
     * Counts vehicle-info frames received since this object was created; nothing here resets it.
     */
    public int infoCount;
    public int ignitionState;
    public int voiceLockState;
    public int autoLockState;
    public int toneState;
    public int autoFlameState;

    public BleCTools(PhoneApplication app) {
        this.app = app;
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public void reconnect(String mac) {
        connect(adapter().getRemoteDevice(mac));
    }

    public void connect(BluetoothDevice device) {
        if (device == null) {
            return;
        }
        // Tears down any earlier link first, so only one BluetoothGatt is open at a time.
        // autoConnect false makes a single direct attempt.
        disconnect();
        connectedDevice = device;
        gatt = device.connectGatt(app, false, callback);
    }

    public void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        writeCharacteristic = null;
    }

    public boolean isConnected() {
        // True only once notifications are enabled, not at GATT connect, so anything sent during
        // discovery is dropped by write.
        return writeCharacteristic != null;
    }

    public void addBleListener(BleLissenner listener, String tag) {
        listeners.put(tag, listener);
    }

    public void removeBleListener(BleLissenner listener, String tag) {
        // Removal goes by tag alone; the listener argument is not consulted.
        listeners.remove(tag);
    }

    public void setBleState(int state, int status) {
        // Iterates a copy so a listener may add or remove listeners from inside its callback.
        for (BleLissenner listener : listenerList()) {
            listener.onBleState(state, status);
        }
    }

    public void getProfileProxy(BluetoothProfile.ServiceListener listener) {
        adapter().getProfileProxy(app, listener, BluetoothProfile.A2DP);
    }

    public void sendCommand(int command) {
        write(1, command);
    }

    public void sendParam(int id, int value) {
        write(2, id, value);
    }

    public void sendState(int state) {
        // Frame 3 carries the state byte followed by app.timeMinutes.
        write(3, state, app.timeMinutes);
    }

    public void sendMode(int mode) {
        write(4, mode);
    }

    public void syncTime() {
        Calendar c = Calendar.getInstance();
        // Frame 5 carries two-digit year, month, day, hour, minute and second. Calendar months
        // count from 0, hence the +1.
        write(5, c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
    }

    public void queryCarInfo() {
        write(6);
    }

    public void setPassword(int password) {
        // High byte first: password 0x1234 becomes the frame 07 12 34, and any bits above 16 are
        // lost.
        write(7, password >> 8, password);
    }

    /** Starts the vehicle's sensing set-up. */
    public void startSetCar() {
        write(8);
    }

    private void write(int... values) {
        // Each int keeps only its low 8 bits, so 300 goes out as 44 and -1 as 0xff.
        byte[] frame = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            frame[i] = (byte) values[i];
        }
        // Checked after the frame is built, so a dropped frame is still logged in full.
        if (!isConnected()) {
            LogUtils.i(TAG, "not connected, dropped " + Arrays.toString(frame));
            return;
        }
        writeCharacteristic.setValue(frame);
        gatt.writeCharacteristic(writeCharacteristic);
    }

    private List<BleLissenner> listenerList() {
        return new ArrayList<>(listeners.values());
    }

    /** A frame from the vehicle. */
    private void onFrame(byte[] f) {
        // Masked because bytes are signed: 0x81 arrives as -127 and would otherwise match no case.
        switch (f[0] & 0xff) {
            case 0x81:
                // A 0x81 frame holds the 16 function bytes in bytes 1-16 and the five states below
                // in bytes 17-21. Bytes 22-26 hold HID pairing, audio pairing, car type, config
                // version and device state, so at least 27 bytes are read.
                app.setCarInfo(Arrays.copyOfRange(f, 1, 17), f[22], f[23], f[24], f[25], f[26]);
                ignitionState = f[17];
                voiceLockState = f[18];
                autoLockState = f[19];
                toneState = f[20];
                autoFlameState = f[21];
                infoCount++;
                // Listeners are told only after the app and these fields are updated, so they read
                // the new values.
                for (BleLissenner listener : listenerList()) {
                    listener.onBleHealderMsg();
                }
                break;
            case 0x82:
                // Both id and value are read unsigned: bytes 82 3e 01 become setSetting(62, 1).
                app.setSetting(f[1] & 0xff, f[2] & 0xff);
                break;
            case 0x83:
                for (BleLissenner listener : listenerList()) {
                    listener.onBleCommonMsg(f[1] & 0xff);
                }
                break;
            case 0x84:
                // Byte 1 picks the name kind, and the rest of the frame is the UTF-8 name; a
                // 2-byte frame gives an empty name.
                app.setName(f[1], new String(f, 2, f.length - 2, StandardCharsets.UTF_8));
                break;
            default:
                LogUtils.i(TAG, "unknown frame " + Arrays.toString(f));
        }
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Discovery is the next step; writes stay off until onDescriptorWrite.
                g.discoverServices();
            } else if (g == gatt) {
                writeCharacteristic = null;
            }
            setBleState(newState, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERVICE_UUID);
            if (service == null) {
                return;
            }
            BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY_UUID);
            // Enabling notifications locally does not make the vehicle send; the descriptor write
            // below turns them on at the vehicle's end.
            g.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor ccc = notify.getDescriptor(CCC_UUID);
            ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(ccc);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // Writing is enabled only now, after notifications are on, so the reply to
            // queryCarInfo cannot arrive unheard.
            writeCharacteristic = g.getService(SERVICE_UUID).getCharacteristic(WRITE_UUID);
            queryCarInfo();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            byte[] frame = characteristic.getValue();
            // Null or empty values are skipped because onFrame reads byte 0 unconditionally.
            if (frame != null && frame.length > 0) {
                onFrame(frame);
            }
        }
    };
}
