/*
 * Connects to and disconnects from one Bluetooth LE device by forwarding calls to the service that
 * ServiceManager holds, and reports connection success to a single HexCallback. init must succeed
 * first, because connect and reconnect refuse to run while initialize is false. connect stores the
 * address so that reconnect can reuse it. verifyConnect waits on a background executor for a GATT
 * service, then reads one characteristic from it. Its waiting loop depends on HexClientAPI's
 * ConnectBean.connecting flag. encryptionVerify waits one second and then reports success through
 * the stored callback.
 */
package com.renbevex.bluetooth.smartDeviceReader;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.Log;

import com.renbevex.bluetooth.HexCallback;
import com.renbevex.bluetooth.ServiceManager;
import com.renbevex.bluetooth.services.BluetoothLeService;

import java.util.UUID;

public class ConnectAPI {
    private final String TAG = ConnectAPI.class.getName();
    /**
     * Set to true only by a successful init and cleared by onDestroy; connect and reconnect check
     * it before touching the service.
     */
    private boolean initialize = false;
    /**
     * The last address given to connect; reconnect reuses it, and onDestroy clears it.
     */
    private String mDeviceAddress;
    private HexCallback callback;
    static ConnectAPI instance;

    /**
     * Lazily creates the shared instance, checking for null a second time inside the class lock so
     * that two racing callers still get one object.
     */
    public static ConnectAPI getInstance() {
        if (instance == null) {
            synchronized (ConnectAPI.class) {
                if (instance == null) {
                    instance = new ConnectAPI();
                }
            }
        }
        return instance;
    }

    public boolean init(@NonNull Context context, HexCallback callBack) {
        // The callback is stored before the feature check, so it is replaced even when false is
        // returned; in that case initialize keeps its previous value.
        callback = callBack;
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
        initialize = true;
        return true;
    }

    public void connect(String deviceName, @NonNull String deviceAddress) {
        // Both an init call and a running service are required; otherwise the request is only
        // logged and dropped.
        if (!initialize || ServiceManager.getInstance().getService() == null) {
            Log.e(TAG, "Connect Finish |" + "|initialize=" + initialize + "||" + "ServiceManager.getInstance().getService()=" + ServiceManager.getInstance().getService());
            return;
        }
        Log.e(TAG, "Connect " + deviceAddress + " begin");
        mDeviceAddress = deviceAddress;
        ServiceManager.getInstance().getService().connect(mDeviceAddress, false);
    }

    /**
     * Repeats the last connect with the stored address; does nothing before init, after onDestroy
     * or without a service.
     */
    public void reconnect() {
        if (ServiceManager.getInstance().getService() != null && initialize) {
            ServiceManager.getInstance().getService().connect(mDeviceAddress, false);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public String getConnectName() {
        // Returns the sentinel "-1" when there is no service, no GATT connection or no device, and
        // HexClientAPI compares names against that same value.
        if (ServiceManager.getInstance().getService() != null && ServiceManager.getInstance().getService().getBluetoothGatt() != null) {
            BluetoothDevice bluetoothDevice = ServiceManager.getInstance().getService().getBluetoothGatt().getDevice();
            if (bluetoothDevice != null) {
                return bluetoothDevice.getName();
            }
        }
        return "-1";
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void verifyConnect(BluetoothDevice device) {
        // Runs on the executor because the loop below sleeps between checks.
        HexThreadManager.getInstance().getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                ConnectType = CONNECT_TYPE;
                // wait until the GATT service has been discovered, while the connect is still on
                BluetoothGattService service = BluetoothLeService.getInstance().getService(UUID.fromString("0000ff90-0000-1000-8000-00805f9b34fb"));
                // Polls once a second until the service appears or HexClientAPI clears connecting
                // (for example after its connect timeout), so the loop can end with service still
                // null.
                while (service == null && HexClientAPI.getInstance().getConnectBean().connecting) {
                    SystemClock.sleep(1000);
                    service = BluetoothLeService.getInstance().getService(UUID.fromString("0000ff90-0000-1000-8000-00805f9b34fb"));
                }
                // Kept in a field so the characteristic outlives this task.
                verifyCharacteristic = BluetoothLeService.getInstance().getCharacteristic(service, UUID.fromString("0000ff89-0000-1000-8000-00805f9b34fb"));
                if (verifyCharacteristic != null) {
                    BluetoothLeService.getInstance().readCharacteristic(verifyCharacteristic);
                }
            }
        });

    }

    BluetoothGattCharacteristic verifyCharacteristic;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void encryptionVerify(byte[] bytes) {
        // Blocks the calling thread for one second before reporting success; the callback is the
        // one HexClientAPI passed to init, whose onConnectSuccess records the connection and
        // notifies listeners.
        SystemClock.sleep(1000);
        if (callback != null) {
            callback.onConnectSuccess();
        }
    }

    /**
     * Set to CONNECT_TYPE when verifyConnect starts.
     */
    public String ConnectType = null;

    public static final String CONNECT_TYPE = "VERIFY_CONNECT";


    /**
     * Reports false when ServiceManager has no adapter.
     */
    public boolean isEnabled() {
        if (ServiceManager.getInstance().getAdapter() != null) {
            return ServiceManager.getInstance().getAdapter().isEnabled();
        }
        return false;
    }

    public void onDestroy() {
        // Disconnects while initialize is still true, then clears the flag and address so later
        // connect and reconnect calls are refused until init runs again.
        disConnect();
        initialize = false;
        mDeviceAddress = null;
    }

    public void disConnect() {
        if (ServiceManager.getInstance().getService() != null) {
            ServiceManager.getInstance().getService().disconnect();
        }
    }

}
