/*
 * Setup follows a strict order. The constructor enables LE and the adapter and places the device
 * in scan results. linkUp must follow the client's connectGatt, because it attaches services to
 * the newest gatt and saves the client's callback behind a wrapper. notifyClient works only after
 * linkUp has set gatt and client. Bytes the client writes collect in written until takeWritten
 * drains them.
 */
package com.renbevex.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

/**
 * The Bluetooth LE reader, played through Robolectric's shadows: it is found by a scan, offers the
 * verify (ff90/ff89), notify (ffe0/ffe4) and write (ffe5/ffe9) services, and keeps what is written.
 */
public class ReaderDevice {
    public static final String NAME = "HEX-READER";
    public final BluetoothDevice device;
    /**
     * The write callback and takeWritten both lock this stream, so a take never sees half of a
     * write.
     */
    public final ByteArrayOutputStream written = new ByteArrayOutputStream();
    /**
     * Stays null until linkUp runs; notifyClient passes it to the client.
     */
    public BluetoothGatt gatt;
    /**
     * The client's own callback, saved before it is replaced, so connection, discovery, read and
     * change events still reach the client.
     */
    private BluetoothGattCallback client;
    /**
     * One ffe4 characteristic kept for the object's lifetime, so notifyClient sets the value on
     * the same object the client discovered.
     */
    private final BluetoothGattCharacteristic notify = characteristic("ffe4", BluetoothGattCharacteristic.PROPERTY_NOTIFY);

    public ReaderDevice() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The shadows mark LE as a package feature and the adapter as enabled without any real
        // radio.
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(BluetoothManager.class)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // A fixed address, the name NAME and a scan result with RSSI -40 let a scan that filters
        // by name find this device.
        device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(NAME);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -40, 0));
    }

    private static BluetoothGattCharacteristic characteristic(String id, int properties) {
        return new BluetoothGattCharacteristic(uuid(id), properties, BluetoothGattCharacteristic.PERMISSION_READ
                | BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    private static UUID uuid(String id) {
        // Short ids are placed in the Bluetooth base UUID; for example, "ffe4" becomes
        // 0000ffe4-0000-1000-8000-00805f9b34fb.
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    private static BluetoothGattService service(String id, BluetoothGattCharacteristic characteristic) {
        BluetoothGattService service = new BluetoothGattService(uuid(id), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        return service;
    }

    /** Brings the link up once the client has called connectGatt. */
    public void linkUp() {
        linkUp(true);
    }

    /** Brings the link up, offering the verify service only when asked. */
    public void linkUp(boolean verifiable) {
        // The last gatt in the shadow's list comes from the client's latest connectGatt, so a test
        // that reconnects gets the fresh link.
        gatt = shadowOf(device).getBluetoothGatts().get(shadowOf(device).getBluetoothGatts().size() - 1);
        BluetoothGattCharacteristic verify = characteristic("ff89", BluetoothGattCharacteristic.PROPERTY_READ);
        // The verify characteristic reads as the single byte 0x01.
        verify.setValue(new byte[]{0x01});
        // With verifiable false, ff90 is left out of discovery, while ffe0 and ffe5 are still
        // offered.
        if (verifiable) {
            shadowOf(gatt).addDiscoverableService(service("ff90", verify));
        }
        shadowOf(gatt).addDiscoverableService(service("ffe0", notify));
        shadowOf(gatt).addDiscoverableService(service("ffe5", characteristic("ffe9",
                BluetoothGattCharacteristic.PROPERTY_WRITE)));
        client = shadowOf(gatt).getGattCallback();
        // Replacing the callback routes events through this wrapper: all but writes are forwarded,
        // and writes stop here instead of reaching the client.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                client.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                client.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                client.onCharacteristicRead(g, c, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // Each write is appended whole, so several writes accumulate until takeWritten.
                synchronized (written) {
                    written.write(c.getValue(), 0, c.getValue().length);
                }
            }
        });
        // This comes after the services and wrapper are in place, so anything the connection
        // triggers already sees them.
        shadowOf(gatt).notifyConnection(device.getAddress());
    }

    /** Sends bytes to the client as a notification on ffe4. */
    public void notifyClient(byte[] data) {
        // The value is set before the callback, so the client reads the new bytes from the
        // characteristic it is handed.
        notify.setValue(data);
        client.onCharacteristicChanged(gatt, notify);
    }

    /** Takes what the client wrote since the last call. */
    public byte[] takeWritten() {
        synchronized (written) {
            // Copying and resetting under one lock means each written byte is returned by exactly
            // one call.
            byte[] data = written.toByteArray();
            written.reset();
            return data;
        }
    }
}
