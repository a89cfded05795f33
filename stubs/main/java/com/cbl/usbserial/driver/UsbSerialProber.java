/*
 * Stand-in for the USB-serial driver library: every attached device with a bulk IN and a bulk OUT
 * endpoint is taken as a serial adapter.
 */
package com.cbl.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {
    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                UsbSerialPort port = new UsbSerialPort(device, usbInterface);
                if (port.findEndpoints()) {
                    drivers.add(new UsbSerialDriver(device, port));
                    break;
                }
            }
        }
        return drivers;
    }

    static boolean isBulk(int type) {
        return type == UsbConstants.USB_ENDPOINT_XFER_BULK;
    }
}
