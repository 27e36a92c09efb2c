package com.jieli.jl_bt_ota.model.i;

/** Stand-in (stubs/) for the OTA library's error, under its obfuscated name: a() code, b() message. */
public class b_2 {
    private final int code;
    private final String message;

    public b_2(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int a() {
        return code;
    }

    public String b() {
        return message;
    }

    @Override
    public String toString() {
        return "b_2{" + code + ", " + message + "}";
    }
}
