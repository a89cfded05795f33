/*
 * Stand-in for the USB-serial driver library: one device with its one serial port.
 */
package com.cbl.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.List;

public class UsbSerialDriver {
    private final UsbDevice device;
    private final UsbSerialPort port;

    UsbSerialDriver(UsbDevice device, UsbSerialPort port) {
        this.device = device;
        this.port = port;
        port.driver = this;
    }

    public UsbDevice getDevice() {
        return device;
    }

    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }
}
