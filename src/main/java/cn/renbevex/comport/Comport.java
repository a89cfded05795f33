/*
 * Drives a native serial device through SerialPort. openDevice reopens the port from the settings
 * in CommPara and keeps its streams in static fields; sendByt writes to the output stream, and
 * receiveByt reads whatever is already available from the input stream. The baud-rate setters
 * update CommPara and then call openDevice, which closes the current port before opening a new
 * one. powerOn and powerOff switch the device's supply according to CommPara.HHUType, either
 * through a GPIO control file or an RS232 controller.
 */
package cn.renbevex.comport;

import android.os.SystemClock;
import android.util.Log;

import cn.renbevex.serial.DeviceControl;
import cn.renbevex.serial.HexDevice;
import cn.renbevex.serial.HexStringUtil;
import cn.renbevex.serial.IHexListener;
import cn.renbevex.serial.RS232Controller;
import cn.renbevex.serial.model.CommPara;
import cn.renbevex.serial.protocol.iComm.ICommPortable;

import com.android.SerialPort.SerialPort;
import com.cbl.usbserial.util.SerialInputOutputManager;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 通信串口
 *
 */
public class Comport implements ICommPortable {
    private static final String TAG = Comport.class.getSimpleName();
    CommPara para = null;
    static boolean aOpenStatus = false;
    static FileDescriptor mfd;
    static OutputStream mOutputStream;
    static InputStream mInputStream;
    protected DeviceControl deviceControl;
    /**
     * Internal listener.
     */
    protected static IHexListener listener;

    @Override
    public void setListener(IHexListener iListener) {
        Comport.listener = iListener;
    }

    public Comport(CommPara cpara) {
        para = cpara;
    }

    /**
     * Returns one shared instance; the CommPara given on later calls is ignored.
     */
    public static Comport getComportHelper(CommPara cpara) {
        if (commActionHelper == null) {
            commActionHelper = new Comport(cpara);
        }
        return commActionHelper;
    }

    @Override
    public boolean openDevice() {
        // Retries opening; with the extra increment on failure the attempts run at i = 0, 2 and 4,
        // so there are three tries at most before aOpenStatus stays false.
        for (int i = 0; i < 5; i++) {
            try {
                // A null para returns at once, without notifying the listener.
                if (para == null) {
                    return false;
                }
                // Closing first releases whatever the static port held, so each try, and each
                // reopen from the baud-rate setters, starts on a fresh SerialPort.
                mSerialPort.close();
                mSerialPort = new SerialPort();
                mfd = mSerialPort.open(para.ComName, para.BRate, para.DBit, para.Pty, para.Sbit);
                mOutputStream = mSerialPort.getOutputStream(mfd);
                mInputStream = mSerialPort.getInputStream(mfd);
                aOpenStatus = true;
                break;
            } catch (Exception ex) {
                aOpenStatus = false;
                // a failed attempt uses up two slots
                i++;
            }
        }
        if (listener != null) {
            listener.onOpen(para, aOpenStatus);
        }
        System.out.println("HexUsbSerial openDevice-串口打开操作" + aOpenStatus);
        return aOpenStatus;

    }

    @Override
    public boolean closeDevice() {
        aOpenStatus = false;
        boolean isSucc;
        try {
            if (mSerialPort != null) {
                aOpenStatus = false;
                mSerialPort.close();
            }
            isSucc = true;
        } catch (Exception ex) {
            isSucc = false;
        }
        // isSucc is true whenever close threw nothing, including when there was no port to close.
        if (listener != null && para != null) {
            listener.onClose(para, isSucc);
        }
        System.out.println("HexUsbSerial closeDevice-串口关闭操作");
        return isSucc;

    }

    @Override
    public boolean sendByt(byte[] sndByte) {
        boolean result = false;
        if (!aOpenStatus) return false;
        try {
            mOutputStream.write(sndByte, 0, sndByte.length);
            result = true;
            String res = HexStringUtil.bytesToHexString(sndByte);
            System.out.println("HexUsbSerial Send:" + res);
            if (listener != null) {
                listener.onSend(res);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void setBaudRate(int baudRate) {
        // Changing only the rate still means a full reopen, since openDevice closes and reopens
        // with every field of para.
        para.BRate = baudRate;
        try {
            this.openDevice();
        } catch (Exception ex) {
            Log.e(TAG, "open failed ex " + ex.getMessage());
        }


    }

    @Override
    public void setBaudRate(int baudRate, char parity, int dataBit, int stopBit) {
        para.BRate = baudRate;
        // The raw parity character is kept in nPty and its converted form, from
        // VerifySource.getType, in Pty, which openDevice passes to SerialPort.open.
        para.nPty = parity;
        para.Pty = new HexDevice.VerifySource().getType(parity);
        para.DBit = dataBit;
        para.Sbit = stopBit;
        try {
            this.openDevice();
        } catch (Exception ex) {
            Log.e(TAG, "open failed ex " + ex.getMessage());
        }

    }

    @Override
    public int receiveByt(byte[] rBuffer) {
        int size = 0;
        try {
            // Checks available() first, so the call returns 0 at once rather than waiting for
            // data; any exception, such as a stream that was never opened, also yields 0.
            if (mInputStream.available() > 0) {
                size = mInputStream.read(rBuffer);
            }
        } catch (Exception e) {
            return size;
        }
        return size;
    }

    @Override
    public boolean getSerialStatus() {
        return aOpenStatus;
    }

    @Override
    public void powerOn() {
        // HHUType 1 drives a GPIO pin through DeviceControl and 2 uses the RS232 controller; both
        // then block for 1500 ms, while 9 and any other value do nothing.
        switch (para.HHUType) {
            case 1:
                try {
                    // The DeviceControl is created once and reused until powerOff clears it.
                    if (deviceControl == null)
                        deviceControl = new DeviceControl("/sys/class/misc/mtgpio/pin");
                    deviceControl.PowerOnDevice("-wdout94 1");
                    SystemClock.sleep(1500);
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    RS232Controller.getInstance().Rs232_PowerOn();
                    SystemClock.sleep(1500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 9:
                break;
            default:
                break;
        }
    }

    @Override
    public void powerOff() {
        switch (para.HHUType) {
            case 1:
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
                try {
                    RS232Controller.getInstance().Rs232_PowerOff();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 9:
                break;
            default:
                break;
        }
        // Turns off any DeviceControl still held after the switch, for instance when HHUType is no
        // longer 1 but an earlier powerOn created one, or when the case 1 call threw.
        if (deviceControl != null) {
            try {
                deviceControl.PowerOffDevice("-wdout94 0");
                deviceControl = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
    }

    /**
     * Created up front, so the close() at the start of openDevice has an object to call on the
     * first open.
     */
    static SerialPort mSerialPort = new SerialPort();

    private static SerialInputOutputManager mSerialIoManager;
    static final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    protected final Object lock = new Object();
    static volatile StringBuffer receiveByteData = new StringBuffer(1000);
    private static Comport commActionHelper = null;


}
