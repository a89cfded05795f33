/*
 * Gives every HexCallback method an empty body, so a subclass overrides only the events it cares
 * about. ServiceManager.Receiver extends it, so events it doesn't override, such as
 * onConnectSuccess or onError, reach no listener.
 */
package com.renbevex.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * HexCallback 的空实现, 只需覆盖用到的回调
 */
public abstract class AbstractHexCallback implements HexCallback {
    @Override
    public void onScanResult(BluetoothDevice device) {
    }

    @Override
    public void onScanFail(int errorCode) {
    }

    @Override
    public void onScanFinish(boolean endScan) {
    }

    @Override
    public void onConnectSuccess() {
    }

    @Override
    public void connectFail() {
    }

    @Override
    public void onVerifyConnect(byte[] readData) {
    }

    @Override
    public void onReceiver(Object data) {
    }

    @Override
    public void onAnalysis(Object data) {
    }

    @Override
    public void onSendResult(String result) {
    }

    @Override
    public void onError(int errorCode) {
    }
}
