/*
 * Stand-in for the USB-serial driver library: moves bytes by bulk transfers over the device's
 * UsbDeviceConnection; the line settings go out as a CDC SET_LINE_CODING request.
 */
package com.cbl.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

public class UsbSerialPort {
    UsbSerialDriver driver;
    private final UsbDevice device;
    private final UsbInterface usbInterface;
    private UsbEndpoint readEndpoint;
    private UsbEndpoint writeEndpoint;
    private UsbDeviceConnection connection;

    UsbSerialPort(UsbDevice device, UsbInterface usbInterface) {
        this.device = device;
        this.usbInterface = usbInterface;
    }

    boolean findEndpoints() {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (UsbSerialProber.isBulk(endpoint.getType())) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    readEndpoint = endpoint;
                } else {
                    writeEndpoint = endpoint;
                }
            }
        }
        return readEndpoint != null && writeEndpoint != null;
    }

    public UsbSerialDriver getDriver() {
        return driver;
    }

    public void open(UsbDeviceConnection usbConnection) throws IOException {
        if (!usbConnection.claimInterface(usbInterface, true)) {
            throw new IOException("Could not claim interface of " + device.getDeviceName());
        }
        connection = usbConnection;
    }

    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        if (connection == null) {
            throw new IOException("Port not open");
        }
        int stop = stopBits == 2 ? 2 : 0;
        int par = parity == 'O' ? 1 : parity == 'E' ? 2 : 0;
        byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                (byte) (baudRate >> 24), (byte) stop, (byte) par, (byte) dataBits};
        connection.controlTransfer(0x21, 0x20, 0, usbInterface.getId(), lineCoding, lineCoding.length, 1000);
    }

    public int read(byte[] buffer, int timeout) throws IOException {
        if (connection == null) {
            throw new IOException("Port not open");
        }
        int len = connection.bulkTransfer(readEndpoint, buffer, buffer.length, timeout);
        return Math.max(len, 0);
    }

    public int write(byte[] data, int timeout) throws IOException {
        if (connection == null) {
            throw new IOException("Port not open");
        }
        int len = connection.bulkTransfer(writeEndpoint, data, data.length, timeout);
        if (len < 0) {
            throw new IOException("Write failed");
        }
        return len;
    }

    public void close() throws IOException {
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
        }
    }
}
