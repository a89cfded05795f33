package cn.renbevex.serial;

import java.io.IOException;

/**
 * RS232 模块电源控制
 */
public class RS232Controller {
    private static final String POWER_NODE = "/sys/class/misc/mtgpio/pin";
    private static RS232Controller instance;

    public static synchronized RS232Controller getInstance() {
        if (instance == null) {
            instance = new RS232Controller();
        }
        return instance;
    }

    public void Rs232_PowerOn() throws IOException {
        new DeviceControl(POWER_NODE).PowerOnDevice("-wdout93 1");
    }

    public void Rs232_PowerOff() throws IOException {
        new DeviceControl(POWER_NODE).PowerOffDevice("-wdout93 0");
    }
}
