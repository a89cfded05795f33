/*
 * Runs BLE scans on one process-wide adapter and routes scan results, scan failures and scan end,
 * plus the GATT events BluetoothLeService reports, into a single Receiver that hands each to every
 * registered HexCallback. initService must run first: it fetches the adapter, passes it to the
 * BluetoothLeService singleton and only then lets getService return that service. Scans end
 * through a timeout posted on a main-looper Handler.
 */
package com.renbevex.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.renbevex.bluetooth.services.BluetoothLeService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 蓝牙服务管理: 扫描读头, GATT 客户端, 并把事件分发给注册的回调
 */
public class ServiceManager {
    /**
     * Scan length in milliseconds: scanTimeout fires ten seconds after the latest scanDevice call.
     */
    private static final long SCAN_PERIOD = 10000;
    private static final ServiceManager instance = new ServiceManager();
    private final Receiver receiver = new Receiver();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter adapter;
    private boolean initialized;

    public static ServiceManager getInstance() {
        return instance;
    }

    /**
     * With no BluetoothManager the adapter stays null, yet the service is still marked
     * initialized; scans then fail with SCAN_FAILED_INTERNAL_ERROR and BluetoothLeService.connect
     * returns false.
     */
    public void initService(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
        BluetoothLeService.getInstance().initialize(context, adapter);
        initialized = true;
    }

    /**
     * Null until initService has run, so callers can tell setup hasn't happened.
     */
    public BluetoothLeService getService() {
        return initialized ? BluetoothLeService.getInstance() : null;
    }

    public BluetoothAdapter getAdapter() {
        return adapter;
    }

    public Receiver getReceiver() {
        return receiver;
    }

    /**
     * 扫描 SCAN_PERIOD 毫秒, 结果经 onScanResult 送出, 结束时 onScanFinish
     */
    public void scanDevice() {
        // No adapter or no LE scanner fails at once through the receiver, and no timeout is
        // posted.
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            receiver.onScanFail(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            return;
        }
        // Dropping an earlier timeout first means a repeated scanDevice call gets the full ten
        // seconds instead of being stopped by the older timer.
        handler.removeCallbacks(scanTimeout);
        handler.postDelayed(scanTimeout, SCAN_PERIOD);
        scanner.startScan(scanCallback);
    }

    public void stopScanDevice() {
        // Removing the timeout means a manual stop sends no onScanFinish; only the timer reports
        // it, with true.
        handler.removeCallbacks(scanTimeout);
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }

    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            stopScanDevice();
            receiver.onScanFinish(true);
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            receiver.onScanResult(result.getDevice());
        }

        @Override
        public void onScanFailed(int errorCode) {
            receiver.onScanFail(errorCode);
        }
    };

    /**
     * 把扫描、连接与数据事件转给每个注册的回调
     */
    public static class Receiver extends AbstractHexCallback {
        /**
         * Copy-on-write list: each dispatch loop walks a snapshot, so a listener added during
         * dispatch doesn't disturb it and first hears the next event.
         */
        private final List<HexCallback> listeners = new CopyOnWriteArrayList<>();

        public void addListener(HexCallback callback) {
            // contains uses equals, so adding the same callback twice keeps one entry and it hears
            // each event once.
            if (!listeners.contains(callback)) {
                listeners.add(callback);
            }
        }

        @Override
        public void onScanResult(BluetoothDevice device) {
            for (HexCallback callback : listeners) {
                callback.onScanResult(device);
            }
        }

        @Override
        public void onScanFail(int errorCode) {
            for (HexCallback callback : listeners) {
                callback.onScanFail(errorCode);
            }
        }

        @Override
        public void onScanFinish(boolean endScan) {
            for (HexCallback callback : listeners) {
                callback.onScanFinish(endScan);
            }
        }

        @Override
        public void connectFail() {
            for (HexCallback callback : listeners) {
                callback.connectFail();
            }
        }

        @Override
        public void onVerifyConnect(byte[] readData) {
            for (HexCallback callback : listeners) {
                callback.onVerifyConnect(readData);
            }
        }

        @Override
        public void onReceiver(Object data) {
            for (HexCallback callback : listeners) {
                callback.onReceiver(data);
            }
        }
    }
}
