/*
 * Connects to a device over a TCP socket at the host and port in a CommPara, and offers it through
 * the ICommPortable send and receive calls. The socket, its streams, the open flag and the
 * listener are all static, so every instance shares one connection and one listener. openDevice
 * closes any old socket, startSocket creates a new one, and openDevice then takes its streams.
 * sendByt and receiveByt use those streams, so openDevice must succeed first. Open, close and send
 * results go to the listener when one is set, and the power calls switch hardware by HHUType apart
 * from the socket.
 */
package cn.renbevex.comport;

import android.os.SystemClock;
import android.util.Log;

import cn.renbevex.serial.DeviceControl;
import cn.renbevex.serial.HexStringUtil;
import cn.renbevex.serial.IHexListener;
import cn.renbevex.serial.RS232Controller;
import cn.renbevex.serial.model.CommPara;
import cn.renbevex.serial.protocol.iComm.ICommPortable;

import com.android.SerialPort.SerialPort;
import com.cbl.usbserial.driver.UsbSerialPort;
import com.cbl.usbserial.util.SerialInputOutputManager;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Wifiport implements ICommPortable {

    /**
     * Single shared instance from getComportHelper; once it is set, later calls return it and
     * ignore their CommPara argument.
     */
    private static Wifiport commActionHelper = null;
	private static final String TAG = Wifiport.class.getSimpleName();

    /**
     * Static, so setting a listener on any instance replaces it for all of them.
     */
    protected static IHexListener listener;

    CommPara para = null;

    @Override
    public void setListener(IHexListener iListener) {
        listener = iListener;
    }

    public static Wifiport getComportHelper(CommPara cpara) {
        if (commActionHelper == null)
            commActionHelper = new Wifiport(cpara);
        return commActionHelper;
    }

    public Wifiport(CommPara cpara) {
        para = cpara;
    }

    protected DeviceControl deviceControl;

    static boolean isExternalDevice = false;
    /**
     * Set true only after a socket was created and its streams taken; closeDevice clears it, and
     * sendByt refuses to send while it is false.
     */
    static boolean aOpenStatus = false;

    static UsbSerialPort serialPort;
    static Socket socket;

    @Override
    public boolean openDevice() {
        isExternalDevice = false;
        try {

            // A null para returns false before the listener is told anything.
            if (para == null) {
                return false;
            }

            // With no host, no socket is opened and the method returns whatever the open flag
            // already holds.
            if (para.ip == null || para.ip.length() <= 0) {
                System.out.println("HexUsbSerial socket 通讯参数错误");
            } else {
                // Closing first drops a socket left from an earlier open, because startSocket
                // reuses any non-null socket and would not reconnect; it also makes onClose fire
                // before onOpen.
                closeDevice();
                if (startSocket()) {
                    mOutputStream = socket.getOutputStream();
                    mInputStream = socket.getInputStream();
                    aOpenStatus = true;
                } else {
                    aOpenStatus = false;
                }
                System.out.println("HexUsbSerial socket 通讯=" + aOpenStatus);
            }

        } catch (Exception loE) {
            // Any exception while connecting or taking the streams leaves the device marked
            // closed.
            aOpenStatus = false;
        }

        if (listener != null) {
            listener.onOpen(para, aOpenStatus);
        }
        System.out.println("HexUsbSerial socket-openDevice-串口打开操作" + aOpenStatus);
        return aOpenStatus;
    }

    @Override
    public boolean closeDevice() {
        boolean isSucc = false;
        // Cleared before closing, so even a failed close leaves the device counted as not open.
        aOpenStatus =false;

        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
            // Also reached when no socket exists, so closing twice still reports success.
            isSucc = true;
        } catch (Exception ex) {
            isSucc = false;
        }

        if (listener != null && para != null) {
            listener.onClose(para, isSucc);
        }
        System.out.println("HexUsbSerial closeDevice-串口关闭操作");
        return isSucc;
    }

    @Override
    public boolean getSerialStatus() {
        return aOpenStatus;
    }

    @Override
    public int receiveByt(byte[] rBuffer) {
        int size = 0;
        try {
            // The socket's read timeout is zero, so a read with nothing waiting would block;
            // reading only when bytes are available returns 0 instead. A null stream or a read
            // error also gives 0, since the exception is swallowed.
            if (mInputStream.available() > 0) {
                size = mInputStream.read(rBuffer);
            }
        } catch (Exception e) {
        }
        return size;
    }

    @Override
    public boolean sendByt(byte[] sndByte) {
        if (!aOpenStatus) {
            return false;
        }

        boolean result = false;
        try {
            if (para.ip != null && para.ip.length() > 0) {
                // With a socket already open, startSocket returns true at once, so this writes to
                // the streams taken in openDevice.
                if (startSocket()) {
                    mOutputStream.flush();
                    mOutputStream.write(sndByte);
                }
            }
            result = true;
            String res = HexStringUtil.bytesToHexString(sndByte);
            System.out.println("HexUsbSerial Send:" + res);
            if (listener != null) listener.onSend(res);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    static FileDescriptor mfd;
    static OutputStream mOutputStream;
    static InputStream mInputStream;
    static SerialPort mSerialPort = new SerialPort();


    /**
     * Creates the socket only when none exists and returns true for any existing one without
     * checking it. If connecting throws, it returns false and socket stays null.
     */
    private boolean startSocket() {
        if (socket == null) {
            try {
                socket = new Socket(para.ip, para.port);
                // A timeout of zero lets reads wait without limit.
                socket.setSoTimeout(0);

                if (socket.isClosed() || !socket.isConnected() || socket.isInputShutdown()) {
                    return false;
                }
            } catch (IOException e) {
                System.out.println("socket error=" + e.getMessage());
                e.printStackTrace();
                return false;
            }
        }
        System.out.println("socket success");
        return true;
    }

    @Override
    public void setBaudRate(int baudRate) {
        // Stores the rate on the shared para and reopens, which closes and recreates the socket.
        para.BRate = baudRate;

        try {
            openDevice();
        } catch (Exception ex) {
            Log.e(TAG, "open failed ex " + ex.getMessage());
        }
    }

    @Override
    public void onDestroy() {
    }

    // 电源控制
    @Override
    public void powerOff() {
        // Type 1 switches a pin through DeviceControl and type 2 powers the RS232 module off;
        // other types do nothing in the switch.
        switch (para.HHUType) {
            case 1:
                // 采集器
                if (deviceControl != null) {
                    try {
                        deviceControl.PowerOffDevice("-wdout94 0");
                        deviceControl = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;

            case 2:
                // rs232模块
                try {
                    RS232Controller.getInstance().Rs232_PowerOff();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;

            default:
                break;
        }

        // 采集器
        if (deviceControl != null) {
            try {
                deviceControl.PowerOffDevice("-wdout94 0");
                deviceControl = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // 电源控制
    @Override
    public void powerOn() {
        switch (para.HHUType) {
            case 1:
                // 采集器
                try {
                    // DeviceControl is created on first power-on and kept until powerOff clears
                    // it.
                    if (deviceControl == null) {
                        deviceControl = new DeviceControl(
                                "/sys/class/misc/mtgpio/pin");
                    }
                    deviceControl.PowerOnDevice("-wdout94 1");
                    // The 1500 ms pause gives the device time to come up before the caller uses
                    // it.
                    SystemClock.sleep(1500);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    // rs232模块
                    RS232Controller.getInstance().Rs232_PowerOn();
                    SystemClock.sleep(1500);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void setBaudRate(int baudRate, char parity, int dataBit, int stopBit) {
        // Same as the one-argument version, but it also stores parity, data bits and stop bits
        // before reopening.
        para.BRate = baudRate;
        para.nPty = parity;
        para.DBit = dataBit;
        para.Sbit = stopBit;

        try {
            openDevice();
        } catch (Exception ex) {
            Log.e(TAG, "open failed ex " + ex.getMessage());
        }
    }

    static private SerialInputOutputManager mSerialIoManager;
    final static ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    final protected Object lock = new Object();
    static volatile StringBuffer receiveByteData = new StringBuffer(1000);
}
