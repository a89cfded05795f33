/*
 * Holds one GATT connection to the reader and turns its callbacks into events on ServiceManager's
 * Receiver. initialize must supply the context and adapter before connect. After connecting,
 * services are discovered; a successful discovery hands the device to ConnectAPI.verifyConnect,
 * reads of the ff89 characteristic return as onVerifyConnect, and notifications on the configured
 * notify characteristic return as onReceiver.
 */
package com.renbevex.bluetooth.services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import cn.renbevex.serial.HexStringUtil;

import com.renbevex.bluetooth.HexBluetoothConstant;
import com.renbevex.bluetooth.ServiceManager;
import com.renbevex.bluetooth.smartDeviceReader.ConnectAPI;

import java.util.UUID;

/**
 * GATT 客户端: 连接读头, 发现服务后校验连接, 把 ff89 的读取与电表通知特征值的变化交给 ServiceManager 的接收者
 */
public class BluetoothLeService {
    /**
     * Only reads of this characteristic are forwarded; read results for any other characteristic
     * are dropped.
     */
    private static final UUID VERIFY_CHARACTERISTIC = UUID.fromString("0000ff89-0000-1000-8000-00805f9b34fb");
    private static final BluetoothLeService instance = new BluetoothLeService();
    private Context context;
    private BluetoothAdapter adapter;
    private BluetoothGatt bluetoothGatt;

    public static BluetoothLeService getInstance() {
        return instance;
    }

    public void initialize(Context ct, BluetoothAdapter bluetoothAdapter) {
        context = ct;
        adapter = bluetoothAdapter;
    }

    /**
     * False with no adapter from initialize, a null address, or a null result from connectGatt;
     * true only means an attempt started, and its outcome arrives later in the callback.
     */
    public boolean connect(String address, boolean autoConnect) {
        if (adapter == null || address == null) {
            return false;
        }
        // Replacing the field would otherwise leave the earlier GATT client open; closing it first
        // keeps a single connection held.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        bluetoothGatt = device.connectGatt(context, autoConnect, callback);
        return bluetoothGatt != null;
    }

    /**
     * Clears the field after closing, so later read, write and notification calls do nothing and
     * writeCharacteristic returns false until connect runs again.
     */
    public void disconnect() {
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    public BluetoothGattService getService(UUID uuid) {
        return bluetoothGatt == null ? null : bluetoothGatt.getService(uuid);
    }

    public BluetoothGattCharacteristic getCharacteristic(BluetoothGattService service, UUID uuid) {
        return service == null ? null : service.getCharacteristic(uuid);
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (bluetoothGatt != null) {
            bluetoothGatt.readCharacteristic(characteristic);
        }
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // False both with no open GATT and when the platform rejects the write request.
        return bluetoothGatt != null && bluetoothGatt.writeCharacteristic(characteristic);
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (bluetoothGatt != null) {
            bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        }
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Intermediate states are ignored; any drop to disconnected, including a connect
            // attempt that fails, reaches listeners as connectFail, whatever the status code.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                ServiceManager.getInstance().getReceiver().connectFail();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Verification waits for discovery because characteristics can be looked up only after
            // services are known; a failed discovery triggers nothing.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                ConnectAPI.getInstance().verifyConnect(gatt.getDevice());
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (VERIFY_CHARACTERISTIC.equals(characteristic.getUuid())) {
                ServiceManager.getInstance().getReceiver().onVerifyConnect(characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // UUID.toString gives lowercase text, so the comparison ignores case to match a notify
            // value configured in uppercase.
            if (characteristic.getUuid().toString().equalsIgnoreCase(HexBluetoothConstant.getMeterNotifyCharacteristic())) {
                ServiceManager.getInstance().getReceiver().onReceiver(
                        HexStringUtil.bytesToHexString(characteristic.getValue()));
            }
        }
    };
}
