/*
 * Opens the first USB serial adapter found by the usbserial prober and reads from it with a
 * SerialInputOutputManager on a single-thread executor. mListener stores incoming bytes as hex
 * text in the static receiveByteData, and receiveByt decodes them back to bytes as it drains the
 * buffer; sendByt writes straight to the port. A broadcast receiver registered in the constructor
 * closes the port and reports a failure when a USB device is detached, and onDestroy unregisters
 * it. Most state is static and shared by all instances, and getComportHelper keeps one instance.
 */
package cn.renbevex.comport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.util.Log;

import cn.renbevex.serial.HexStringUtil;
import cn.renbevex.serial.IHexListener;
import cn.renbevex.serial.model.CommPara;
import cn.renbevex.serial.protocol.iComm.ICommPortable;

import com.android.SerialPort.SerialPort;
import com.cbl.usbserial.Permission;
import com.cbl.usbserial.driver.UsbSerialDriver;
import com.cbl.usbserial.driver.UsbSerialPort;
import com.cbl.usbserial.driver.UsbSerialProber;
import com.cbl.usbserial.util.SerialInputOutputManager;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * USB 接口 设备通信串口
 *
 */
public class USBport implements ICommPortable {
    private static USBport commActionHelper = null;
    private static final String TAG = USBport.class.getSimpleName();
    CommPara para = null;
    static boolean isExternalDevice = false;
    static boolean aOpenStatus = false;
    static UsbSerialPort serialPort;
    static Socket socket;
    static FileDescriptor mfd;
    static OutputStream mOutputStream;
    static InputStream mInputStream;
    static SerialPort mSerialPort = new SerialPort();
    private static Context mcontext;

    private static SerialInputOutputManager mSerialIoManager;
    static final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Internal listener.
     */
    protected static IHexListener listener;

    @Override
    public void setListener(IHexListener iListener) {
        listener = iListener;
    }

    /**
     * mcontext must be set before the constructor runs, because registerUsb uses it; it is
     * replaced on every call, while cpara only counts for the first.
     */
    public static USBport getComportHelper(CommPara cpara, Context context) {
        mcontext = context;
        if (commActionHelper == null) {
            commActionHelper = new USBport(cpara);
        }
        return commActionHelper;
    }

    public USBport(CommPara cpara) {
        para = cpara;
        registerUsb();//注册监听usb广播
    }


    @Override
    public boolean sendByt(byte[] sndByte) {
        boolean result = false;
        if (!aOpenStatus) return false;
        try {
            serialPort.write(sndByte, 0);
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
    public int receiveByt(byte[] rBuffers) {
        // Returns 0 with nothing buffered; otherwise it decodes the whole buffer, copies the bytes
        // into the front of rBuffers, starts a new buffer and returns how many bytes were copied.
        int size = 0;
        byte[] rtnByt;
        if (receiveByteData.length() > 0) {
            // This is the lock mListener.onNewData takes through commActionHelper, so appends from
            // the reader land either in this batch or in the fresh buffer.
            synchronized (lock) {
                rtnByt = HexStringUtil.hexToByte(receiveByteData.toString());
                for (int i = 0; i < rtnByt.length; i++) {
                    rBuffers[i] = rtnByt[i];
                }
                receiveByteData = new StringBuffer();
            }
            size = rtnByt.length;
        }
        return size;
    }

    protected void registerUsb() {

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mcontext.registerReceiver(mUsbReceiver, intentFilter);
    }

    /**
     * Only detach events act, and a detach of any USB device closes the port; the close runs on
     * its own thread so onReceive returns without waiting, and the listener hears of the failure
     * at once. Attach events are only logged.
     */
    private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                Log.e(TAG, "拔出usb了");
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null) {
                    Log.e(TAG, "设备的VendorId值为：" + device.getVendorId() + "||ProductId值为:" + device.getProductId());
                }
                //关闭串口
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        closeDevice();
                    }
                }).start();
                if (listener != null) {
                    listener.onFailure("USB DEVICE DETACHED");
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                Log.e(TAG, "插入usb了");
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null) {
                    Log.e(TAG, "设备的VendorId值为：" + device.getVendorId() + "||ProductId值为:" + device.getProductId());
                }
            }
        }
    };

    @Override
    public boolean openDevice() {
        // Asks for USB access, then waits 1.5 s before enumerating the adapters.
        Permission.getInstance().openUsbDevice(mcontext);
        SystemClock.sleep(1500);
        List<UsbSerialPort> usbSerialPortList = getUsbSerialPort();
        // With no adapter found, the listener gets onFailure but no onOpen, and aOpenStatus keeps
        // its previous value.
        if (usbSerialPortList.size() == 0) {//未检测到外置设备
            Log.e(TAG, "未检测到任何外置设备");
            if (listener != null) {
                listener.onFailure("No external equipment was detected");
            }
            return false;
        } else {
            // Only the first port in the list getUsbSerialPort builds is used when several are
            // attached.
            serialPort = usbSerialPortList.get(0);
            // Without permission the request is made again and the thread blocks for 10 s; opening
            // then goes ahead whether or not it was granted.
            if (!Permission.getInstance().hasPermission(serialPort.getDriver().getDevice())) {//申请USB权限
                Permission.getInstance().openUsbDevice(mcontext);
                Log.e(TAG, "usb 申请权限开始");
                SystemClock.sleep(10000);
                Log.e(TAG, "usb 申请权限结束");
            }
            isExternalDevice = true;//检测到外置设备
        }
        UsbManager usbManager = (UsbManager) mcontext.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            System.out.println("HexUsbSerialBase 开串口，usbManager is null");
            return false;
        }
        UsbDeviceConnection connection;
        try {
            // A SecurityException or a null connection ends the call with false; only the
            // exception case tells the listener.
            connection = usbManager.openDevice(serialPort.getDriver().getDevice());
        } catch (SecurityException ex) {
            if (listener != null) {
                listener.onFailure("User has not given permission to device UsbDevice");
            }
            return false;
        }
        if (connection == null) {
            Log.v("Base 开串口", "Opening device failed");
            return false;
        }
        try {
            try {
                // An IOException here reports onFailure and returns false without onOpen; any
                // later exception falls to the outer catch, which still reaches onOpen with false.
                serialPort.open(connection);
            } catch (IOException e) {
                Log.e("Base 开串口", "open failed ex " + e.getMessage());
                if (listener != null) {
                    listener.onFailure(e.getMessage());
                }
                aOpenStatus = false;
                return false;
            }
            // Applies para's rate, data bits, stop bits and nPty parity to the opened port.
            serialPort.setParameters(para.BRate, para.DBit, para.Sbit, para.nPty);
            aOpenStatus = true;
            // Restarts the reader so that a single SerialInputOutputManager reads the newly opened
            // port.
            onDeviceStateChange();//开一个读线程
            Log.e(TAG, "外置设备开串口成功");
        } catch (Exception e) {
            System.out.println("HexUsbSerial 外置设备开串口异常 open failed ex " + e.getMessage());
            aOpenStatus = false;
            if (listener != null) {
                listener.onFailure(e.getMessage());
            }
        }
        if (listener != null && para != null) {
            listener.onOpen(para, aOpenStatus);
        }
        return aOpenStatus;
    }

    /**
     * Flattens the ports of every driver the default prober finds; the list is empty when no
     * adapter or no UsbManager is present.
     */
    public List<UsbSerialPort> getUsbSerialPort() {
        UsbManager mUsbManager = (UsbManager) mcontext.getSystemService(Context.USB_SERVICE);
        if (mUsbManager == null) {
            return new ArrayList<>();
        }
        final List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(mUsbManager);
        final List<UsbSerialPort> result = new ArrayList<>();
        for (final UsbSerialDriver driver : drivers) {
            final List<UsbSerialPort> ports = driver.getPorts();
            // Logs e.g. "+ driver: 1 port" or "+ driver: 2 ports", with the plural chosen by the
            // port count.
            Log.d("Base Api", String.format("+ %s: %s port%s", driver, ports.size(), ports.size() == 1 ? "" : "s"));
            result.addAll(ports);
        }
        return result;

    }

    @Override
    public boolean closeDevice() {
        aOpenStatus = false;
        boolean isSucc;
        try {
            // The reader stops first, then the port closes and releases the connection.
            stopIoManager();
            if (serialPort != null) {
                aOpenStatus = false;
                serialPort.close();
                // With serialPort null, setBaudRate(int) only logs an error and startIoManager
                // does nothing until openDevice picks a port again.
                serialPort = null;
            }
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
    public void setBaudRate(int baudRate) {
        // Reconfigures the open port in place without reopening; with no port open the exception
        // is only logged, and para keeps the new rate for the next openDevice.
        para.BRate = baudRate;
        try {
            serialPort.setParameters(para.BRate, para.DBit, para.Sbit, para.nPty);
        } catch (Exception ex) {
            Log.e(TAG, "open failed ex " + ex.getMessage());
        }

    }


    /**
     * Does nothing when no reader is running; otherwise it stops the reader and drops it so a new
     * one can be started.
     */
    private static void stopIoManager() {
        if (mSerialIoManager != null) {
            Log.i(TAG, "串口关闭数据接收,Stopping io manager ..");
            mSerialIoManager.stop();
            mSerialIoManager = null;
        }
    }

    private static void startIoManager() {
        if (serialPort != null) {
            Log.i(TAG, "串口开始数据接收,Starting io manager ..");
            mSerialIoManager = new SerialInputOutputManager(serialPort, mListener);
            mExecutor.submit(mSerialIoManager);
        }
    }

    /**
     * The executor has one thread, so a second manager submitted while the first still runs would
     * wait in its queue; stopping the old reader first lets the new one run.
     */
    private static void onDeviceStateChange() {
        stopIoManager();
        startIoManager();
    }

    /**
     * Static listener shared by every reader run; an error that stops the reader is passed to the
     * port listener as onFailure.
     */
    private static final SerialInputOutputManager.Listener mListener = new SerialInputOutputManager.Listener() {

        @Override
        public void onRunError(Exception e) {
            Log.d(TAG, "Runner stopped.");
            if (listener != null) {
                listener.onFailure(e.getMessage());
            }
        }

        @Override
        public void onNewData(final byte[] data) {

            // Bytes are stored as hex text and decoded back in receiveByt, under the lock it takes.
            synchronized (commActionHelper.lock) {
                // Relies on commActionHelper being set, as it is when the port was obtained
                // through getComportHelper.
                receiveByteData.append(HexStringUtil.bytesToHexString(data));
            }
        }
    };

    @Override
    public void powerOn() {
    }

    @Override
    public void powerOff() {
    }

    /**
     * Unregisters the USB receiver and clears the context; after this, openDevice has no context
     * until getComportHelper supplies a new one.
     */
    @Override
    public void onDestroy() {
        if (mcontext != null) {
            mcontext.unregisterReceiver(mUsbReceiver);
            mcontext = null;
        }
    }

    @Override
    public void setBaudRate(int baudRate, char parity, int dataBit, int stopBit) {
        para.BRate = baudRate;
        para.nPty = parity;
        para.DBit = dataBit;
        para.Sbit = stopBit;
        try {
            // The open port is released first, so the reopen claims the adapter afresh.
            closeDevice();
            this.openDevice();
        } catch (Exception ex) {
            Log.e(TAG, "open failed ex " + ex.getMessage());
        }
    }

    protected final Object lock = new Object();
    /**
     * Static, and replaced rather than cleared by receiveByt; volatile, so other threads see the
     * new buffer.
     */
    volatile static StringBuffer receiveByteData = new StringBuffer(1000);
}
