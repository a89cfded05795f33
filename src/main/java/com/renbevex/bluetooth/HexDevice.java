/*
 * Holds device-name constants, one nested class per reader kind.
 */
package com.renbevex.bluetooth;

/**
 * 蓝牙设备名
 */
public class HexDevice {
    public static class Lcu {
        public static final String DEVICE_NAME = "LCU";
    }
}
