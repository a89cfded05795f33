/*
 * A lazily created singleton that switches power by writing commands to one GPIO file through
 * DeviceControl. Power-on opens the writer on first use and then reuses it. Power-off writes,
 * closes the writer and drops it, so the next power-on reopens the file; without a prior power-on
 * it does nothing. Both calls are synchronized on the instance.
 */
package cn.renbevex.serial;

import java.io.IOException;

/**
 * RS232 模块电源控制: 经 GPIO 节点切换模块的电源线
 */
public class RS232Controller {
    private static final String POWER_NODE = "/sys/class/misc/mtgpio/pin";
    private static RS232Controller instance;
    private DeviceControl deviceControl;

    public static synchronized RS232Controller getInstance() {
        if (instance == null) {
            instance = new RS232Controller();
        }
        return instance;
    }

    public synchronized void Rs232_PowerOn() throws IOException {
        if (deviceControl == null) {
            deviceControl = new DeviceControl(POWER_NODE);
        }
        deviceControl.PowerOnDevice("-wdout93 1");
    }

    public synchronized void Rs232_PowerOff() throws IOException {
        if (deviceControl != null) {
            deviceControl.PowerOffDevice("-wdout93 0");
            deviceControl = null;
        }
    }
}
