package com.jaltato.xiaohacar.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.jaltato.xiaohacar.ble.BleCTools;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Stand-in (stubs/) for the vehicle, a device that is not rebuilt here: it serves the app's GATT
 * connections to its MAC through Robolectric's Bluetooth shadows, speaks BleCTools' frames, keeps
 * its state from its data file and from what it is sent, and reports that state back. Its answers
 * come on the main looper after LATENCY_MS. The lock distance (commands 0 to 2) and the battery lock
 * (command 9) are reported as its parameters DISTANCE_PARAM and BATTERY_LOCK_PARAM.
 */
public class VehicleStandIn {
    public static final long LATENCY_MS = 50;
    public static final int DISTANCE_PARAM = 16;
    public static final int BATTERY_LOCK_PARAM = 17;

    private final String mac;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final byte[] functions = new byte[16];
    public int ignition, voiceLock, autoLock, tone, autoFlame, hidPaired, audioPair, carType,
            configVersion, deviceState;
    public String firmware, carBtName, hidBtName;
    /** Parameters as set by the app (frame 02) or by its commands. */
    public final Map<Integer, Integer> params = new TreeMap<>();
    public int state = -1, minutes = -1, mode = -1, password = -1;
    public byte[] time;
    public boolean sensingSetUp;
    /** Every frame the app wrote. */
    public final List<byte[]> received = new ArrayList<>();

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;

    /** The vehicle of the data file (java.util.Properties) at path, at the given MAC. */
    public VehicleStandIn(String mac, String path) throws IOException {
        this.mac = mac;
        Properties p = new Properties();
        try (Reader in = new FileReader(path, StandardCharsets.UTF_8)) {
            p.load(in);
        }
        String[] bytes = p.getProperty("functions").trim().split("\\s+");
        for (int i = 0; i < functions.length; i++) {
            functions[i] = (byte) Integer.parseInt(bytes[i], 16);
        }
        ignition = Integer.parseInt(p.getProperty("ignition"));
        voiceLock = Integer.parseInt(p.getProperty("voiceLock"));
        autoLock = Integer.parseInt(p.getProperty("autoLock"));
        tone = Integer.parseInt(p.getProperty("tone"));
        autoFlame = Integer.parseInt(p.getProperty("autoFlame"));
        hidPaired = Integer.parseInt(p.getProperty("hidPaired"));
        audioPair = Integer.parseInt(p.getProperty("audioPair"));
        carType = Integer.parseInt(p.getProperty("carType"));
        configVersion = Integer.parseInt(p.getProperty("configVersion"));
        deviceState = Integer.parseInt(p.getProperty("deviceState"));
        firmware = p.getProperty("firmware");
        carBtName = p.getProperty("carBtName");
        hidBtName = p.getProperty("hidBtName");
    }

    /** Serves the app's GATT connections to this vehicle: the ones made and the ones to come. */
    public void attach() {
        ShadowBluetoothDevice device = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac));
        device.setGattConnectionInterceptor(this::serve);
        for (BluetoothGatt g : device.getBluetoothGatts()) {
            if (!shadowOf(g).isClosed()) {
                serve(g);
            }
        }
    }

    /** The rider pairs the vehicle in the phone's Bluetooth settings: HID (hid) or audio. */
    public void pair(boolean hid) {
        if (hid) {
            hidPaired = 1;
        } else {
            audioPair = 0;
        }
        sendInfo();
    }

    private void serve(BluetoothGatt g) {
        ShadowBluetoothGatt shadow = shadowOf(g);
        BluetoothGattService service = new BluetoothGattService(BleCTools.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BleCTools.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic n = new BluetoothGattCharacteristic(BleCTools.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        n.addDescriptor(new BluetoothGattDescriptor(BleCTools.CCC_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(n);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(n);
        BluetoothGattCallback appCallback = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                appCallback.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                appCallback.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
                appCallback.onDescriptorWrite(gatt, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
                appCallback.onCharacteristicWrite(gatt, c, status);
                byte[] frame = c.getValue().clone();
                main.postDelayed(() -> receive(frame), LATENCY_MS);
            }
        });
        main.postDelayed(() -> {
            gatt = g;
            app = appCallback;
            notify = n;
            shadow.notifyConnection(mac);
        }, LATENCY_MS);
    }

    private void receive(byte[] f) {
        received.add(f);
        switch (f[0]) {
            case 1:
                command(f[1]);
                break;
            case 2:
                setParam(f[1] & 0xff, f[2] & 0xff);
                break;
            case 3:
                state = f[1];
                minutes = f[2] & 0xff;
                send(0x83, 3);
                break;
            case 4:
                mode = f[1];
                send(0x83, 4);
                break;
            case 5:
                time = f.clone();
                send(0x83, 5);
                break;
            case 6:
                sendName(0, firmware);
                sendName(1, carBtName);
                sendName(2, hidBtName);
                params.forEach((id, v) -> send(0x82, id, v));
                sendInfo();
                break;
            case 7:
                password = ((f[1] & 0xff) << 8) | (f[2] & 0xff);
                send(0x83, 0x0C);
                break;
            case 8:
                sensingSetUp = true;
                send(0x83, 8);
                break;
            default:
                break;
        }
    }

    private void command(int n) {
        switch (n) {
            case 0: case 1: case 2: setParam(DISTANCE_PARAM, n); return;
            case 3: autoFlame = 1; break;
            case 4: autoFlame = 0; break;
            case 7: tone = 1; break;
            case 8: tone = 0; break;
            case 9: setParam(BATTERY_LOCK_PARAM, 1); return;
            case 10: autoLock = 1; break;
            case 11: autoLock = 0; break;
            case 12: voiceLock = 1; break;
            case 13: voiceLock = 0; break;
            default: return;
        }
        sendInfo();
    }

    private void setParam(int id, int value) {
        params.put(id, value);
        send(0x82, id, value);
    }

    private void sendInfo() {
        byte[] f = new byte[27];
        f[0] = (byte) 0x81;
        System.arraycopy(functions, 0, f, 1, 16);
        int[] states = {ignition, voiceLock, autoLock, tone, autoFlame, hidPaired, audioPair, carType,
                configVersion, deviceState};
        for (int i = 0; i < states.length; i++) {
            f[17 + i] = (byte) states[i];
        }
        send(f);
    }

    private void sendName(int kind, String name) {
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        byte[] f = new byte[text.length + 2];
        f[0] = (byte) 0x84;
        f[1] = (byte) kind;
        System.arraycopy(text, 0, f, 2, text.length);
        send(f);
    }

    private void send(int... values) {
        byte[] f = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            f[i] = (byte) values[i];
        }
        send(f);
    }

    /** Notifies the app, while its link to this vehicle is up. */
    private void send(byte[] frame) {
        if (gatt != null && shadowOf(gatt).isConnected()) {
            notify.setValue(frame);
            app.onCharacteristicChanged(gatt, notify);
        }
    }
}
