package com.jieli.jl_bt_ota;

import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.model.i.b_2;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in (stubs/) for the OTA library's manager and the vehicle's firmware channel behind it.
 * startOTA reads the configured firmware file on a background thread and reports progress from
 * its bytes: type 0 while it checks them, type 1 while it sends them. No vehicle takes them.
 */
public class OtaManager {
    private static final int CHUNK = 256;

    /** The upgrade's configuration: r(path) sets the firmware file, e() gives it. */
    public static class Config {
        private String path;

        public void r(String path) {
            this.path = path;
        }

        public String e() {
            return path;
        }
    }

    private final Config config = new Config();
    private String address;
    private volatile boolean released;

    public Config getConfig() {
        return config;
    }

    /** Readies the upgrade for the vehicle at address. */
    public void prepare(String address) {
        this.address = address;
        released = false;
    }

    public void startOTA(IUpgradeCallback callback) {
        new Thread(() -> {
            String path = config.e();
            if (address == null) {
                callback.onError(new b_2(3, "未准备升级设备"));
                return;
            }
            byte[] data;
            try {
                data = Files.readAllBytes(new File(path).toPath());
            } catch (IOException | RuntimeException e) {
                callback.onError(new b_2(1, "固件文件不存在: " + path));
                return;
            }
            if (data.length == 0) {
                callback.onError(new b_2(2, "固件文件为空: " + path));
                return;
            }
            callback.onStartOTA();
            for (int type = 0; type < 2; type++) {
                for (int offset = 0; offset < data.length; offset += CHUNK) {
                    if (released) {
                        callback.onCancelOTA();
                        return;
                    }
                    int end = Math.min(data.length, offset + CHUNK);
                    callback.onProgress(type, end * 100f / data.length);
                }
            }
            callback.onStopOTA();
        }).start();
    }

    public void release() {
        released = true;
    }
}
