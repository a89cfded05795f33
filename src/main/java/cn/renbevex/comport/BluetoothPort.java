/*
 * Adapts a Bluetooth reader link to the ICommPortable port interface. Outgoing bytes become hex
 * text handed to a WriteTask, while incoming data arrives through iCallback, which the constructor
 * registers with the ServiceManager receiver, and builds up as text in receiveByteData until
 * receiveByt decodes and drains it. Opening only reads the connect status HexClientAPI already
 * holds. Open state, listener and buffer are static, so every instance shares them.
 */
package cn.renbevex.comport;

import android.content.Context;
import android.util.Log;

import cn.renbevex.serial.HexStringUtil;
import cn.renbevex.serial.IHexListener;
import cn.renbevex.serial.model.CommPara;
import cn.renbevex.serial.protocol.iComm.ICommPortable;

import com.renbevex.bluetooth.AbstractHexCallback;
import com.renbevex.bluetooth.ServiceManager;
import com.renbevex.bluetooth.smartDeviceReader.HexClientAPI;
import com.renbevex.bluetooth.thread.WriteTask;

import java.io.FileDescriptor;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 蓝牙接口 设备通信串口
 *
 */
public class BluetoothPort implements ICommPortable {
    private static BluetoothPort commActionHelper = null;
    private static final String TAG = BluetoothPort.class.getSimpleName();
    CommPara para = null;
    /**
     * Static, so every instance shares it; openDevice sets it from HexClientAPI, closeDevice
     * clears it, and sendByt refuses to send while it is false.
     */
    static boolean aOpenStatus = false;
    static FileDescriptor mfd;
    static OutputStream mOutputStream;
    static InputStream mInputStream;
    private static Context mContext;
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
     * Lazily creates one shared instance; cpara only counts on the first call, while the context
     * is replaced on every call.
     */
    public static BluetoothPort getBluetoothPortHelper(CommPara cpara, Context context) {
        mContext = context;
        if (commActionHelper == null) {
            commActionHelper = new BluetoothPort(cpara);
        }
        return commActionHelper;
    }

    public BluetoothPort(CommPara cpara) {
        para = cpara;
        // iCallback is an instance field initializer, which Java runs before this constructor
        // body, so it is already set here even though it is declared lower down.
        ServiceManager.getInstance().getReceiver().addListener(iCallback);
    }

    @Override
    public boolean sendByt(byte[] sndByte) {
        boolean result = false;
        if (!aOpenStatus) return false;
        try {
            result = true;
            String res = HexStringUtil.bytesToHexString(sndByte);
            System.out.println("HexUsbSerial Send:" + res);
            // The bytes travel as hex text: WriteTask receives the string built above, together
            // with iCallback.
            WriteTask writeTask = new WriteTask(iCallback);
            writeTask.execute(res);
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

    }

    @Override
    public int receiveByt(byte[] rBuffers) {
        // Returns 0 when nothing is buffered; otherwise it decodes all buffered text, copies the
        // bytes to the front of rBuffers, starts a fresh buffer and returns the count, e.g. three
        // decoded bytes fill rBuffers[0..2] and give 3.
        int size = 0;
        byte[] rtnByt;
        if (receiveByteData.length() > 0) {
            synchronized (lock) {
                rtnByt = HexStringUtil.hexToByte(receiveByteData.toString());
                for (int i = 0; i < rtnByt.length; i++) {
                    rBuffers[i] = rtnByt[i];
                }
                // Decoding and replacing the buffer happen under the lock onReceiver appends
                // under, so each append lands either in this batch or in the new buffer.
                receiveByteData = new StringBuffer();
            }
            size = rtnByt.length;
        }
        return size;
    }

    @Override
    public boolean openDevice() {
        // No connection is made here: HexClientAPI connects the reader, and this reports that link.
        aOpenStatus = HexClientAPI.getInstance().getConnectBean().status;
        if (listener != null) {
            listener.onOpen(para, aOpenStatus);
        }
        return aOpenStatus;
    }

    @Override
    public boolean closeDevice() {
        // Only clears the flag and reports a successful close; the Bluetooth link itself is left
        // as it is.
        aOpenStatus = false;
        if (listener != null) {
            listener.onClose(para, true);
        }
        return true;
    }


    @Override
    public boolean getSerialStatus() {
        return aOpenStatus;
    }

    @Override
    public void powerOn() {

    }

    @Override
    public void powerOff() {

    }

    @Override
    public void onDestroy() {


    }

    @Override
    public void setBaudRate(int baudRate, char parity, int dataBit, int stopBit) {

    }


    /**
     * Guards receiveByteData between onReceiver appends and the decode and reset in receiveByt.
     */
    protected final Object lock = new Object();
    public volatile static StringBuffer receiveByteData = new StringBuffer(1000);

    private AbstractHexCallback iCallback = new AbstractHexCallback() {

        @Override
        public void onVerifyConnect(byte[] readData) {
            super.onVerifyConnect(readData);
        }

        @Override
        public void onReceiver(Object data) {
            super.onReceiver(data);
            // Appended as is, under the lock receiveByt takes; receiveByt decodes the text as hex.
            synchronized (lock) {
                receiveByteData.append(data.toString());
            }
            Log.e(TAG, "收到蓝牙返回" + data);
        }

        @Override
        public void onSendResult(String result) {
            super.onSendResult(result);
            Log.e(TAG, "蓝牙发送" + result);
        }
    };
}
