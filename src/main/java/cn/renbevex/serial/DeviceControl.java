/*
 * Writes command strings to the file at the constructor's path and flushes after each write. The
 * two methods differ only in that PowerOffDevice then closes the writer, so any later write on the
 * same object throws IOException.
 */
package cn.renbevex.serial;

import java.io.FileWriter;
import java.io.IOException;

/**
 * 板载外设电源控制: 向 GPIO 节点写入电源命令
 */
public class DeviceControl {
    private final FileWriter writer;

    public DeviceControl(String path) throws IOException {
        writer = new FileWriter(path);
    }

    public void PowerOnDevice(String command) throws IOException {
        writer.write(command);
        writer.flush();
    }

    public void PowerOffDevice(String command) throws IOException {
        writer.write(command);
        writer.flush();
        writer.close();
    }
}
