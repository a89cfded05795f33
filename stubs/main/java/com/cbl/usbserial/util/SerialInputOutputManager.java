/*
 * Stand-in for the USB-serial driver library: reads the port until stopped and hands each piece
 * of data to the listener.
 */
package com.cbl.usbserial.util;

import com.cbl.usbserial.driver.UsbSerialPort;

import java.util.Arrays;

public class SerialInputOutputManager implements Runnable {

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private final Listener listener;
    private volatile boolean running = true;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            while (running) {
                int len = port.read(buffer, 200);
                if (len > 0) {
                    listener.onNewData(Arrays.copyOf(buffer, len));
                }
            }
        } catch (Exception e) {
            if (running) {
                listener.onRunError(e);
            }
        }
    }
}
