package com.renbevex.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.renbevex.bluetooth.services.BluetoothLeService;

/**
 * 蓝牙服务管理: 扫描, GATT 客户端与回调分发 (Bluetooth issue: not yet written)
 */
public class ServiceManager {
    private static final ServiceManager instance = new ServiceManager();
    private final Receiver receiver = new Receiver();

    public static ServiceManager getInstance() {
        return instance;
    }

    public void initService(Context context) {
        throw new UnsupportedOperationException("Bluetooth LE reader");
    }

    public BluetoothLeService getService() {
        return null;
    }

    public BluetoothAdapter getAdapter() {
        return null;
    }

    public Receiver getReceiver() {
        return receiver;
    }

    public void scanDevice() {
        throw new UnsupportedOperationException("Bluetooth LE reader");
    }

    public void stopScanDevice() {
    }

    public static class Receiver {
        public void addListener(HexCallback callback) {
        }
    }
}
