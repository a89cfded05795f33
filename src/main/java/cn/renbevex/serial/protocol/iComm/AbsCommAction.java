/*
 * Base class for a serial link over one of three transports: a USB serial driver, a native serial
 * device, or a TCP socket when CommPara.ip is set. openDevice picks the transport and records it
 * in isExternalDevice and para, and sendByt and setBaudRate follow the same choice. For USB, a
 * SerialInputOutputManager runs on a single-thread executor, and its listener appends incoming
 * bytes as hex to receiveByteData under lock. One static IHexListener receives open, close, send
 * and failure notices, and the array-returning receive methods give empty arrays here.
 */
package cn.renbevex.serial.protocol.iComm;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import cn.renbevex.serial.HexDevice;
import cn.renbevex.serial.HexStringUtil;
import cn.renbevex.serial.IHexListener;
import cn.renbevex.serial.model.CommPara;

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

public abstract class AbsCommAction implements ICommAction {
    private static final String TAG = AbsCommAction.class.getSimpleName();

    /**
     * This field is static, so calling setListener on any instance replaces the callback for every
     * AbsCommAction.
     */
    protected static IHexListener listener;

    public void setListener(IHexListener iListener) {
        listener = iListener;
    }

    protected CommPara para = null;
    /**
     * Set to true by the USB openDevice; sendByt and both setBaudRate methods then use the USB
     * driver instead of the native port.
     */
    protected boolean isExternalDevice = false;
    /**
     * sendByt writes nothing while this is false, and closeDevice clears it before tearing
     * anything down.
     */
    protected boolean aOpenStatus = false;
    /**
     * It starts non-null, so closeDevice can close it even when only the USB or socket path was
     * used.
     */
    protected SerialPort mSerialPort = new SerialPort();
    protected OutputStream mOutputStream;

    protected FileDescriptor mfd;
    protected InputStream mInputStream;

    /**
     * USB serial driver instance, set when opening an external device.
     */
    protected UsbSerialPort serialPort;
    /**
     * Non-null, if receiving data asynchronous.
     */
    private SerialInputOutputManager mSerialIoManager;

    /**
     * A single thread runs one submitted SerialInputOutputManager at a time. An old manager must
     * be stopped before a new one is submitted, or the new one waits behind it.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    protected final Object lock = new Object();
    /**Socket*/
    protected Socket socket;
    /**
     * Holds incoming USB bytes as hex text, appended by the manager thread. Readers should
     * synchronize on lock, as the writer does.
     */
    protected volatile StringBuffer receiveByteData = new StringBuffer(1000);

    public AbsCommAction() {

    }

    /**
     * USB请求外部设备开串口，开串口后，要打开设备权限
     */
    @Override
    public boolean openDevice(Context context, UsbSerialPort usbSerialPort, CommPara cpara) {
        // The driver and parameters are stored, and the device is marked external, before any
        // check runs, so a failed open still leaves the USB path selected.
        serialPort = usbSerialPort;
        para = cpara;
        UsbDeviceConnection connection;
        isExternalDevice = true;
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            System.out.println("HexUsbSerialBase 开串口，usbManager is null");
            return false;
        }

        try {
            // UsbManager.openDevice throws SecurityException when the app lacks permission for the
            // device; the listener then gets onFailure, and onOpen is never sent.
            connection = usbManager.openDevice(serialPort.getDriver().getDevice());
        } catch (SecurityException ex) {
            if (listener != null) {
                listener.onFailure("User has not given permission to device " + "UsbDevice");
            }
            return false;
        }

        // A null connection fails quietly, with no listener call.
        if (connection == null) {
            Log.v("", "Opening device failed");
            return false;
        }

        try {
            try {
                serialPort.open(connection);
            } catch (IOException ex) {
                Log.e("", "open failed ex " + ex.getMessage());
                if (listener != null) {
                    listener.onFailure(ex.getMessage());
                }
                aOpenStatus = false;
                return false;
            }

            // Line settings use nPty, the char form of parity. A failure here reaches the outer
            // catch, which clears aOpenStatus.
            serialPort.setParameters(para.BRate, para.DBit, para.Sbit, para.nPty);
            aOpenStatus = true;
            // Starts the background reader that fills receiveByteData.
            onDeviceStateChange();
            Log.e(TAG, "外置设备开串口成功");

        } catch (Exception ex) {
            System.out.println("" + ex.getMessage());
            aOpenStatus = false;
            if (listener != null) {
                listener.onFailure(ex.getMessage());
            }
        }
        // This is reached after a successful open and after a setParameters failure, so onOpen
        // reports the final status either way.
        if (listener != null && para != null) {
            listener.onOpen(para, aOpenStatus);
        }
        return aOpenStatus;
    }

    /**
     * 打开串口（TCP/IP 或普通串口）
     */
    @Override
    public boolean openDevice(CommPara paraModel) {
        // para is assigned before the null check, so a null argument clears the stored parameters
        // and returns false without notifying the listener.
        para = paraModel;
        isExternalDevice = false;
        try {
            if (paraModel == null) {
                return false;
            }
            if (paraModel.ip != null && paraModel.ip.length() > 0) {  //模拟串口
                // Closing first drops any held socket so that startSocket makes a fresh
                // connection; it also fires onClose.
                closeDevice();
                if (startSocket()) {
                    mOutputStream = socket.getOutputStream();
                    mInputStream = socket.getInputStream();
                    aOpenStatus = true;
                } else {
                    aOpenStatus = false;
                }
                System.out.println("HexUsbSerial socket 通讯=" + aOpenStatus);
            } else {
                // The previous native port is closed and replaced before ComName is opened with
                // Pty, the native parity code.
                mSerialPort.close();
                mSerialPort = new SerialPort();
                mfd = mSerialPort.open(paraModel.ComName, paraModel.BRate, paraModel.DBit, paraModel.Pty,
                        paraModel.Sbit);
                mOutputStream = mSerialPort.getOutputStream(mfd);
                mInputStream = mSerialPort.getInputStream(mfd);
                aOpenStatus = true;
            }
        } catch (Exception ex) {
            // A failure in either branch is reported to the listener as a closed port.
            aOpenStatus = false;
        }
        if (listener != null) {
            listener.onOpen(paraModel, aOpenStatus);
        }
        System.out.println("HexUsbSerial openDevice-串口打开操作" + aOpenStatus);
        return aOpenStatus;
    }

    @Override
    public boolean closeDevice() {
        boolean isSucc = true;
        aOpenStatus = false;
        try {
            // The reader is stopped before the USB port it reads from is closed.
            stopIoManager();
            if (serialPort != null) {
                aOpenStatus = false;
                serialPort.close();
                serialPort = null;
            }
            if(socket!=null){
                socket.close();
                socket=null;
            }
            mSerialPort.close();
        } catch (Exception ex) {
            // An exception in any step skips the steps after it; onClose still fires whenever para
            // is set.
            isSucc = false;
        }
        if (listener != null && para != null) {
            listener.onClose(para, isSucc);
        }
        System.out.println("HexUsbSerial closeDevice-串口关闭操作");
        return isSucc;
    }

    public boolean getSerialStatus() {
        return aOpenStatus;
    }

    @Override
    public byte[] receiveBytToCallback(int waitT, int byteLen) {
        return new byte[0];
    }

    /**
     * 超时等待SleepT时间(单位毫秒)
     * 接收WaitT时间(单位毫秒)
     */
    @Override
    public byte[] receiveByt(int SleepT, int WaitT) {
        return new byte[0];
    }

    /**
     * 超时等待SleepT时间(单位毫秒)
     * 接收WaitT时间(单位毫秒)
     */
    public byte[] receiveByt(int SleepT, int WaitT, boolean isNeedCon) {
        return new byte[0];
    }

    @Override
    public boolean sendByt(byte[] sndByte) {
        boolean result = false;
        if (!aOpenStatus) {
            return result;
        }
        try {
            // The transport is chosen as in openDevice: a non-empty ip means the socket, otherwise
            // isExternalDevice decides between USB and native.
            if (para.ip != null && para.ip.length() > 0) {
                if (startSocket()) {
                    mOutputStream.flush();
                    mOutputStream.write(sndByte);
                }
            } else {
                if (isExternalDevice) {
                    serialPort.write(sndByte, 0);
                } else {
                    mOutputStream.write(sndByte, 0, sndByte.length);
                }
            }
            result = true;
            // The sent bytes go to the log and the listener as hex text; an exception is printed
            // and leaves the result false.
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

    private boolean startSocket() {
        // A socket that is already held is returned as usable without any state check.
        if (socket == null) {
            try {
                socket = new Socket(para.ip, para.port);
                // A timeout of 0 makes reads on this socket block without limit.
                socket.setSoTimeout(0);
                if (socket.isClosed() || !socket.isConnected() || socket.isInputShutdown()) {
                    return false;
                }
            } catch (IOException e) {
                // On a connection error socket stays null, so the next call tries to connect
                // again.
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
        // The new rate is stored before any branch runs, so later opens use it too.
        para.BRate = baudRate;
        try {
            if (para.ip != null && para.ip.length() > 0) {
                if (para.BRate == 300) {  //切换300
                    mOutputStream.write(new byte[] {
                    });
                } else if (para.BRate == 9600) {
                    mOutputStream.write(new byte[] {
                    });
                }
            } else {
                // A USB port is reconfigured in place. A native port is reopened through
                // openDevice, which replaces mSerialPort and fires onOpen.
                if (isExternalDevice) {
                    serialPort.setParameters(para.BRate, para.DBit, para.Sbit, para.nPty);
                } else {
                    openDevice(para);
                }
            }
        } catch (Exception ex) {
            // Errors are only logged, and para keeps the new rate.
            Log.e(TAG, "open failed ex " + ex.getMessage());
        }
    }

    @Override
    public void setBaudRate(int baudRate, char parity, int dataBit, int stopBit) {
        // All four settings go into para first: nPty keeps the char for the USB driver, and Pty
        // holds the code VerifySource derives for the native port.
        para.BRate = baudRate;
        para.nPty = parity;
        para.Pty = new HexDevice.VerifySource().getType(parity);
        para.DBit = dataBit;
        para.Sbit = stopBit;
        try {
            if (isExternalDevice) {
                serialPort.setParameters(para.BRate, para.DBit, para.Sbit, para.nPty);
            } else {
                // There is no socket branch here, so a socket link goes through openDevice and is
                // reconnected.
                openDevice(para);
            }
        } catch (Exception ex) {
            Log.e(TAG, "open failed ex " + ex.getMessage());
        }
    }

    /**
     * Stops the input-output manager.
     */
    private void stopIoManager() {
        if (mSerialIoManager != null) {
            Log.i(TAG, "");
            mSerialIoManager.stop();
            mSerialIoManager = null;
        }
    }

    /**
     * Starts the input-output manager.
     */
    private void startIoManager() {
        if (serialPort != null) {
            Log.i(TAG, "串口开始数据接收,Starting io manager ..");
            // The manager reads from serialPort and passes data to mListener on the executor
            // thread.
            mSerialIoManager = new SerialInputOutputManager(serialPort, mListener);
            mExecutor.submit(mSerialIoManager);
        }
    }

    /**
     * Called when new incoming data is available.
     */
    private final SerialInputOutputManager.Listener mListener =
            new SerialInputOutputManager.Listener() {
                @Override
                public void onRunError(Exception e) {
                    Log.d(TAG, "Runner stopped.");
                    if (listener != null) {
                        listener.onFailure(e.getMessage());
                    }
                }

                @Override
                public void onNewData(final byte[] data) {
                    // Appending under lock means a reader that holds lock sees whole chunks.
                    synchronized (lock) {
                        receiveByteData.append(HexStringUtil.bytesToHexString(data));
                    }
                }
            };

    /**
     * Restarts incoming data (asynchronous vs. synchronous).
     */
    private void onDeviceStateChange() {
        // Stopping first replaces a running reader instead of queuing a second one.
        stopIoManager();
        startIoManager();
    }

}
