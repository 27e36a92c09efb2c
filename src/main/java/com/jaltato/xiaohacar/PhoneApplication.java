/*
 * Holds the process-wide state of the bound vehicle. onCreate rebuilds the binding from
 * preferences through SpHelper and, when a MAC is stored, has BleCTools reconnect at once.
 * BleCTools' GATT callbacks then push what the vehicle reports through setCarInfo, setSetting and
 * setName, and screens read it back through the getters and public fields. Some settings fields
 * also feed outgoing frames, as timeMinutes does in sendState. Nothing here is synchronized.
 */
package com.jaltato.xiaohacar;

import android.app.Application;
import android.text.TextUtils;

import com.jaltato.xiaohacar.ble.BleCTools;
import com.jaltato.xiaohacar.utils.SpHelper;

import java.util.HashMap;
import java.util.Map;

/** The app: the bound vehicle from preferences, its link, and what the vehicle last reported. */
public class PhoneApplication extends Application {
    public static final int MSG_DEVICE_TIME_STATE_TO_UI = 0x31;

    /** The bound vehicle, as binding stored it in preferences. */
    public static class UserInfo {
        public String btMac;
        public String btSn;
        public boolean isBind;
        public String otaPath;
    }

    /**
     * Filled once in onCreate, and isBind follows btMac, so the app counts as bound exactly when a
     * MAC is stored.
     */
    public UserInfo mUserInfo = new UserInfo();

    // vehicle config from pref sp_json_type
    public int cardJsonVersion;
    public int cardAutoFlame;
    public int cardWarnType;
    public int cardCarFindType;
    public int cardCarBtConnect;
    public int cardStartType;
    public int cardCarBarrelLock;
    public int cardSpeedWarnSwitch;
    public int cardCarKeyStarType;

    // what the vehicle reports
    public int hidPaired;
    public int audioPairState;
    public int deviceState;
    /**
     * Starts as 16 zeros, so every function bit reads 0 until the first vehicle-info frame
     * arrives. setCarInfo keeps the array it is given, not a copy.
     */
    private byte[] functionBytes = new byte[16];
    private int carType;
    private int configVersion;
    private String firmwareVersion = "";
    private String carBtName = "";
    private String hidBtName = "";
    /**
     * Holds every reported parameter by id, including ids with no named field below. A later
     * report of the same id overwrites the earlier one.
     */
    private final Map<Integer, Integer> settings = new HashMap<>();

    // the app's settings of the vehicle, kept as last set or reported
    public int state;
    /**
     * Sent as the last byte of each state frame by BleCTools.sendState, which keeps only its low 8
     * bits.
     */
    public int timeMinutes;
    public int timeSync;
    public int naviSync;
    public int turnSwitch;
    public int setting2;
    public int setting3;
    public int setting6;
    public int setting8;
    public int setting57;
    public boolean hasShownTip;

    private SpHelper spHelper;
    private BleCTools bleCTools;

    @Override
    public void onCreate() {
        super.onCreate();
        spHelper = new SpHelper(this);
        bleCTools = new BleCTools(this);
        mUserInfo.btMac = spHelper.getString("sp_bind_mac", "");
        mUserInfo.btSn = spHelper.getString("sp_bind_sn", "");
        // Binding is judged by the MAC alone, so a stored serial without a MAC still leaves the
        // app unbound.
        mUserInfo.isBind = !TextUtils.isEmpty(mUserInfo.btMac);
        mUserInfo.otaPath = spHelper.getString("sp_location_ota_path", "0");
        if (mUserInfo.isBind) {
            // Starts the link at launch, looking the device up by the stored MAC, so a bound
            // vehicle connects without any screen asking.
            bleCTools.reconnect(mUserInfo.btMac);
        }
    }

    public SpHelper getSpHelper() {
        return spHelper;
    }

    public BleCTools getBleCTools() {
        return bleCTools;
    }

    /** Vehicle info: 16 function bytes, then pairing, car type, config version, device state. */
    public void setCarInfo(byte[] functions, int hidPaired, int audioPairState, int carType,
                           int configVersion, int deviceState) {
        functionBytes = functions;
        this.hidPaired = hidPaired;
        this.audioPairState = audioPairState;
        this.carType = carType;
        this.configVersion = configVersion;
        this.deviceState = deviceState;
    }

    /** A parameter's value as the vehicle reports it; the named settings follow it. */
    public void setSetting(int id, int value) {
        // Stored in the map before the switch, so getSetting sees every id, even ones the switch
        // ignores. For example, id 0x3e with value 1 sets both settings[62] and turnSwitch to 1.
        settings.put(id, value);
        switch (id) {
            case 2: setting2 = value; break;
            case 3: setting3 = value; break;
            case 6: setting6 = value; break;
            case 7: timeSync = value; break;
            case 8: setting8 = value; break;
            case 57: setting57 = value; break;
            case 0x3e: turnSwitch = value; break;
            default: break;
        }
    }

    /** A name that the vehicle reports: 0 firmware version, 1 car BT name, 2 HID BT name. */
    public void setName(int kind, String name) {
        // Kinds other than 0, 1 and 2 change nothing.
        if (kind == 0) {
            firmwareVersion = name;
        } else if (kind == 1) {
            carBtName = name;
        } else if (kind == 2) {
            hidBtName = name;
        }
    }

    public int getSetting(int id, int def) {
        Integer value = settings.get(id);
        // An id never reported yields def rather than 0.
        return value == null ? def : value;
    }

    public int getFunctionByte(int index) {
        // Masks to 0..255 because Java bytes are signed; without the mask a stored 0x80 would read
        // as -128. index must lie inside the stored array.
        return functionBytes[index] & 0xff;
    }

    public int getFunctionBit(int index, int bit) {
        // Shifts the chosen bit down to position 0. With byte 12 equal to 0x02, bit 0 gives 0 and
        // bit 1 gives 1.
        return (getFunctionByte(index) >> bit) & 1;
    }

    public boolean isHidOnly() {
        // Reads bit 0 of function byte 12, while isOtaEnabled reads bit 1 of the same byte, so a
        // value of 0x03 turns both on.
        return getFunctionBit(12, 0) == 1;
    }

    public boolean isOtaEnabled() {
        return getFunctionBit(12, 1) == 1;
    }

    public int getCarType() {
        return carType;
    }

    public int getConfigVersion() {
        return configVersion;
    }

    /** The vehicle's firmware version. */
    public String GetDevices() {
        // UpdateManage.checkUpdate sends this value to the server and compares it with the
        // server's answer.
        return firmwareVersion;
    }

    public String getCarBtName() {
        return carBtName;
    }

    public String getHidBtName() {
        return hidBtName;
    }
}
