package com.renbevex.bluetooth.services;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * GATT 客户端 (Bluetooth issue: not yet written)
 */
public class BluetoothLeService {
    private static final BluetoothLeService instance = new BluetoothLeService();

    public static BluetoothLeService getInstance() {
        return instance;
    }

    public boolean connect(String address, boolean autoConnect) {
        throw new UnsupportedOperationException("Bluetooth LE reader");
    }

    public void disconnect() {
    }

    public BluetoothGatt getBluetoothGatt() {
        return null;
    }

    public BluetoothGattService getService(UUID uuid) {
        return null;
    }

    public BluetoothGattCharacteristic getCharacteristic(BluetoothGattService service, UUID uuid) {
        return null;
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        throw new UnsupportedOperationException("Bluetooth LE reader");
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return false;
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
    }
}
