/*
 * Stand-in for the serial-port JNI library, which no registry serves: it opens the tty path as a
 * file, an existing device only, and hands out its streams. Line settings are taken as given; a
 * pty (socat) needs none.
 */
package com.android.SerialPort;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class SerialPort {
    private RandomAccessFile file;

    public FileDescriptor open(String path, int baudRate, int dataBits, int parity, int stopBits) throws IOException {
        close();
        if (!new File(path).exists()) {
            throw new FileNotFoundException(path);
        }
        file = new RandomAccessFile(path, "rw");
        return file.getFD();
    }

    public InputStream getInputStream(FileDescriptor fd) {
        return new FileInputStream(fd);
    }

    public OutputStream getOutputStream(FileDescriptor fd) {
        return new FileOutputStream(fd);
    }

    public void close() throws IOException {
        if (file != null) {
            file.close();
            file = null;
        }
    }
}
