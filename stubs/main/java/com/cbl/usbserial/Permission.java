/*
 * Stand-in for the USB-serial driver library, which no registry serves: asks the UsbManager for
 * access to the attached devices and answers whether it was given.
 */
package com.cbl.usbserial;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class Permission {
    private static final String ACTION_USB_PERMISSION = "com.cbl.usbserial.USB_PERMISSION";
    private static Permission instance;
    private UsbManager usbManager;

    public static synchronized Permission getInstance() {
        if (instance == null) {
            instance = new Permission();
        }
        return instance;
    }

    public void openUsbDevice(Context context) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            return;
        }
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (!usbManager.hasPermission(device)) {
                PendingIntent intent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION),
                        PendingIntent.FLAG_IMMUTABLE);
                usbManager.requestPermission(device, intent);
            }
        }
    }

    public boolean hasPermission(UsbDevice device) {
        return usbManager != null && usbManager.hasPermission(device);
    }
}
