/*
 * Listener for a Bluetooth reader's scan, connection, verification, data and error events;
 * ServiceManager.Receiver passes each event it forwards to every registered implementation.
 */
package com.renbevex.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * 蓝牙读头回调
 */
public interface HexCallback {
    void onScanResult(BluetoothDevice device);

    void onScanFail(int errorCode);

    void onScanFinish(boolean endScan);

    void onConnectSuccess();

    void connectFail();

    void onVerifyConnect(byte[] readData);

    void onReceiver(Object data);

    void onAnalysis(Object data);

    void onSendResult(String result);

    void onError(int errorCode);
}
