/*
 * Keeps the meter's notify and write characteristic UUIDs as static mutable strings, so a setter
 * changes them for the whole process.
 */
package com.renbevex.bluetooth;

/**
 * 电表通知与写特征值
 */
public class HexBluetoothConstant {
    private static String meterNotifyCharacteristic = "0000ffe4-0000-1000-8000-00805f9b34fb";
    private static String meterWriteCharacteristic = "0000ffe9-0000-1000-8000-00805f9b34fb";

    public static String getMeterNotifyCharacteristic() {
        return meterNotifyCharacteristic;
    }

    /**
     * BluetoothLeService compares notifications against this value ignoring case, so either letter
     * case works here.
     */
    public static void setMeterNotifyCharacteristic(String characteristic) {
        meterNotifyCharacteristic = characteristic;
    }

    public static String getMeterWriteCharacteristic() {
        return meterWriteCharacteristic;
    }

    public static void setMeterWriteCharacteristic(String characteristic) {
        meterWriteCharacteristic = characteristic;
    }
}
