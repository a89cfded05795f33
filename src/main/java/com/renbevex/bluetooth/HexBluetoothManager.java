/*
 * False before ServiceManager.initService has found an adapter, and while Bluetooth is switched
 * off.
 */
package com.renbevex.bluetooth;

import android.bluetooth.BluetoothAdapter;

public class HexBluetoothManager {
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = ServiceManager.getInstance().getAdapter();
        return adapter != null && adapter.isEnabled();
    }
}
