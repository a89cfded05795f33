/*
 * Holds the serial and protocol settings for a meter link, opens and closes the port, and relays
 * link events to app listeners on the main thread. Fluent setters copy values into both `config`
 * and the live `framePara`. `initPara` then picks a transport chain (`iComm`) and a protocol
 * server (`commServer`) from `config.protocol` and rebuilds `framePara` and `cPara` from `config`.
 * `openSerial` runs `initPara` before the port is opened, and `sendUpgrade`, `sendTest` and
 * `discFrame` need both objects it creates. `config` is not assigned in this class, so it must be
 * set before any setter or `initPara` runs.
 */
package cn.renbevex.serial.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import cn.renbevex.serial.DeviceControl;
import cn.renbevex.serial.HexDevice;
import cn.renbevex.serial.HexStringUtil;
import cn.renbevex.serial.IHexListener;
import cn.renbevex.serial.ParaConfig;
import cn.renbevex.serial.model.CommPara;
import cn.renbevex.serial.model.HXFramePara;
import cn.renbevex.serial.model.TranXADRAssist;
import cn.renbevex.serial.protocol.dlms.comm.DlmsChain;
import cn.renbevex.serial.protocol.dlms.services.CommServerDlmsII;
import cn.renbevex.serial.protocol.dlms.services.dlmsService;
import cn.renbevex.serial.protocol.dlt645.comm.C645Chain;
import cn.renbevex.serial.protocol.dlt645.services.CommServerC645II;
import cn.renbevex.serial.protocol.iComm.AbsCommActionII;
import cn.renbevex.serial.protocol.iComm.AbsCommServerII;
import cn.renbevex.serial.protocol.iec21.comm.Iec21Chain;
import cn.renbevex.serial.protocol.iec21.services.CommServer21II;
import cn.renbevex.serial.protocol.zigbee.comm.ZigbeeChain;

import com.cbl.usbserial.driver.UsbSerialPort;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

/**
 * 基础接口，主要是协议调用，串口调用
 */
public abstract class IBaseApiII {

    private static final String TAG = IBaseApiII.class.getSimpleName();
    //参数配置
    protected HXFramePara framePara = new HXFramePara();
    //串口通信接口
    protected AbsCommActionII iComm;
    //通过各个协议转会到串口通信接口，实现了数据通信协议
    protected AbsCommServerII commServer;
    //串口参数配置
    protected CommPara cPara = new CommPara();
    protected Context mContext;
    protected UsbSerialPort serialPort;
    //添加自定义监听
    protected List<IHexListener> listenerList = new ArrayList<>();
    //是否已经被中止，如果中止，则直接跳过流程
    protected boolean isTermination = false;
    protected ParaConfig config;
    protected DeviceControl deviceControl;
    protected boolean isDebugMode = true;
    protected String apiKey = "";
    protected String apiSecret = "";
    /**
     * Static, so one verification flag is shared by every instance and subclass in the process.
     */
    protected static boolean isVerifySuc = false;

    /**
     * Bound to the main looper, so each relay in `listener` delivers callbacks on the UI thread
     * whichever thread raised the event.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Clears the list first, so only the most recently added listener receives callbacks; adding a
     * second one replaces the first.
     */
    public void addListener(IHexListener listener) {
        listenerList.clear();
        listenerList.add(listener);
    }

    public void setContext(@NonNull Context context) {
        // Keeps the application context rather than the caller's, so this object holds no
        // reference to a short-lived component; `openSerial` refuses to run while this is null.
        this.mContext = context.getApplicationContext();
    }

    public IBaseApiII setAutoSerialPort(boolean isAuto) {
        config.autoSerialPort = isAuto;
        return this;
    }

    /**
     * 是否为第一帧发送
     */
    public IBaseApiII setIsFirstFrame(boolean bool) {
        config.firstFrame = bool;
        framePara.firstFrame = bool;
        return this;
    }

    public IBaseApiII setIpAndPort(String ip, int port) {
        config.ip = ip;
        config.port = port;
        return this;
    }

    public IBaseApiII setBaudRate(int baudRate) {
        config.baudRate = baudRate;
        cPara.BRate = baudRate;
        return this;
    }

    /**
     * The long is cast to int for `framePara`, so a value above `Integer.MAX_VALUE` wraps; the
     * same narrowing applies in the receive-time and wait-time setters and in `initPara`.
     */
    public IBaseApiII setSleepSendTime(long time) {
        config.sleepSendTime = time;
        framePara.SleepT = (int) config.sleepSendTime;
        return this;
    }

    public IBaseApiII setSleepReceiveTime(long time) {
        config.sleepReceiveTime = time;
        framePara.sleepReceiveT = (int) config.sleepReceiveTime;
        return this;
    }

    public IBaseApiII setDataFrameWaitTime(long waitTime) {
        config.dataFrameWaitTime = waitTime;

        framePara.dataFrameWaitTime = (int) config.dataFrameWaitTime;
        return this;
    }

    /**
     * 表示是否进行e模式接头
     */
    public IBaseApiII setIsEMode(boolean bool) {
        config.isEMode = bool;
        framePara.isEMode = config.isEMode;
        return this;
    }

    public IBaseApiII setNeedMoveData(boolean bool) {
        config.needMoveData = bool;
        return this;
    }

    /**
     * 表号
     */
    public IBaseApiII setStrMeterNo(String meterNo) {
        config.strMeterNo = meterNo;

        framePara.strMeterNo = meterNo;
        return this;
    }

    /**
     * 源地址 A1的值
     */
    public IBaseApiII setStrSourceAddr(String sourceAddr) {
        config.strSourceAddr = sourceAddr;
        // Only the first value from `getMeterAddr` is used. `initPara` rebuilds `framePara` and
        // sets `SourceAddr` back to 0x03, so a value set here lasts only until the next
        // `initPara`.
        framePara.SourceAddr = HexStringUtil.getMeterAddr(sourceAddr)[0];
        return this;
    }

    public IBaseApiII setIsAuthenticationFrame(boolean bool) {
        config.authenticationFrame = bool;
        framePara.authenticationFrame = bool;
        return this;
    }

    public void initPara() {
        // Protocol codes map in pairs: 0 or 5 use the DLMS chain and server, 1 or 4 use IEC21, and
        // 2 or 3 use 645. Code 6 uses the Zigbee chain with the 645 server. Any other code throws.
        // In `openSerial` that exception is caught and reported through `onFailure`.
        if (config.protocol == 0 || config.protocol == 5) {
            iComm = new DlmsChain();
            commServer = new CommServerDlmsII();
        } else if (config.protocol == 1 || config.protocol == 4) {
            iComm = new Iec21Chain();
            commServer = new CommServer21II();
        } else if (config.protocol == 2 || config.protocol == 3) {
            iComm = new C645Chain();
            commServer = new CommServerC645II();
        } else if (config.protocol == 6) {
            iComm = new ZigbeeChain();
            commServer = new CommServerC645II();
        } else {
            throw new InvalidParameterException("参数协议不支持");
        }

        // The server and the chain both get the main-thread relay `listener`, never the user's
        // listener directly, so every event passes through `listenerList`.
        commServer.setListener(listener);
        // A fresh `HXFramePara` throws away all values set earlier through the setters. Only
        // values copied from `config` below survive, which is why each setter also writes to
        // `config`.
        framePara = new HXFramePara();

        cPara.HHUType = config.deviceType;
        cPara.commMethod = config.commMethod;
        cPara.ComName = config.strComName;
        framePara.commProtocol = config.protocol;
        framePara.CommMethod = config.commMethod;
        framePara.CommDeviceType = config.commMethod;
        // Device type 2 overrides whatever port name was copied from `config` just above.
        if (config.deviceType == 2) cPara.ComName = "/dev/ttySAC3";
        cPara.BRate = config.baudRate;
        cPara.DBit = config.nBits; //数据位
        // `Pty` gets the type that `VerifySource` derives from `mVerify`, while `nPty` keeps the
        // raw `mVerify` value.
        cPara.Pty = new HexDevice.VerifySource().getType(config.mVerify); //校验位
        cPara.nPty = config.mVerify; //校验位
        cPara.Sbit = config.nStop; //停止位
        cPara.ip = config.ip;
        cPara.port = config.port;

        framePara.isEMode = config.isEMode;
        framePara.authenticationFrame = config.authenticationFrame;
        framePara.firstFrame = config.firstFrame;

        framePara.Mode = config.authMode;
        framePara.enLevel = (byte) config.enLevel;
        framePara.SourceAddr = 0x03; //源地址
        framePara.strMeterNo = TextUtils.isEmpty(config.strMeterNo) ? "254455455" : config.strMeterNo;
        framePara.SleepT = (int) config.sleepSendTime;
        framePara.sleepReceiveT = (int) config.sleepReceiveTime;
        framePara.ByteWaitT = 1500;
        framePara.Pwd = config.strMeterPwd;
        framePara.aesKey = config.aesKey;
        framePara.auKey = config.auKey;
        framePara.enKey = config.enKey;
        framePara.setStrsysTitleC("4845430005000001");
        framePara.encryptionMethod = config.encryptionMode;
        framePara.sysTitleS = new byte[8];

        framePara.MaxSendInfo_Value = 0xFF;
        framePara.sleepChangeBaudRate = config.changeBaudRateSleepTime;

        framePara.baudRate = config.baudRate;
        framePara.isFixedChannel = config.fixedChannel;
        framePara.channelBaudRate = config.channelBaudRate;
        framePara.handType = config.handType;
        framePara.dataFrameWaitTime = (int) config.dataFrameWaitTime;
        framePara.handWaitTime = (int) config.handWaitTime;
        System.out.println("HexUsbSerial 通讯参数 baudRate="+framePara.baudRate+"||Comm="+cPara.ComName+"||sleep-send="+framePara.SleepT+"||sleep-receiver="+framePara.sleepReceiveT);
        // The chain receives context, port parameters and listener only after `cPara` is fully
        // filled in; it reads them when `openSerial` later calls `openDevice`.
        iComm.setContext(mContext);
        iComm.setCommPara(cPara);
        iComm.setListener(listener);
    }

    /**
     * Both `action` overloads do nothing here; a subclass must override them for any request to be
     * carried out.
     */
    protected void action(TranXADRAssist assist) {

    }

    protected void action(List<TranXADRAssist> assistList) {

    }

    /**
     * 同步操作，该方法为内部使用
     */
    protected TranXADRAssist actionSync(TranXADRAssist assist) {
        // Returns the argument untouched, as do `read` and `write`, so without an override the
        // caller gets its own object back with no result fields set.
        return assist;
    }

    protected TranXADRAssist read(TranXADRAssist assist) {
        return assist;
    }

    /**
     * Delegates entirely to the static DLMS service and needs neither an open port nor `initPara`.
     */
    public String getObisScaleUnit(String recData) {
        return dlmsService.GetObisScaleUnit(recData);
    }

    protected TranXADRAssist write(TranXADRAssist assist) {
        return assist;
    }

    protected TranXADRAssist sendUpgrade(TranXADRAssist assist) {
        // Before `initPara` has run, the request fails at once with an error message instead of
        // throwing.
        if (iComm == null || commServer == null) {
            assist.aResult = false;
            assist.errMsg = "串口未开启";
            return assist;
        }
        // The caller's `writeData` is kept in `originalWriteData`. Only `processWriteData`
        // (encrypted, then displaced if `needMoveData`) is handed to the server.
        assist.originalWriteData = assist.writeData;
        assist.processWriteData = HexStringUtil.upgradeEncrypt(assist.originalWriteData);
        if (config.needMoveData) {
            assist.processWriteData = HexStringUtil.getDisplacement(assist.processWriteData);
        }
        assist = commServer.sendUpgrade(framePara, iComm, assist);
        // Received data is post-processed only on a successful exchange. It is un-moved only when
        // `needMoveData` is set, mirroring the send side, and `aResult` then becomes the result of
        // `decryptUpgrade` on that data and `expectValue`.
        if (assist.aResult) {
            if (config.needMoveData) {
                assist.recStrData = HexStringUtil.moveRecData(assist.recStrData);
            }
           assist.aResult = HexStringUtil.decryptUpgrade(assist.recStrData, assist.expectValue);
        }
        return assist;
    }

    protected TranXADRAssist sendTest(TranXADRAssist assist){
        if (iComm == null || commServer == null) {
            assist.aResult = false;
            assist.errMsg = "串口未开启";
            return assist;
        }
        // Sends `value` as raw bytes through the chain, bypassing `commServer` framing; `aResult`
        // reflects only whether the send call succeeded.
        assist.aResult = iComm.sendByt(HexStringUtil.hexToByte(assist.value));
        return assist;
    }

    protected boolean isCanNext() {
        // Stays false until `initPara` has built the chain and server; after that it reports the
        // chain's own port status.
        if (commServer == null || framePara == null || iComm == null) return false;
        return iComm.getSerialStatus();
    }

    public void powerOn() {
        iComm.powerOn();
    }

    public void powerOff() {
        iComm.powerOff();
    }

    /**
     * 断开连接
     */
    protected void discFrame() {
        try {
            if (commServer == null || iComm == null) return;
            commServer.discFrame(framePara, iComm);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public synchronized boolean openSerial() {
        // Clears the stop flag on every call, including the early return when the port is already
        // open.
        isTermination = false;
        // When the port is already open this returns true without calling `initPara`, so settings
        // changed since the last open do not take effect until the port is closed and reopened.
        if (isCanNext()) {
            if (isDebugMode) {
                Log.e(TAG,"串口已经开启");
            }
            return true;
        }
        if (mContext == null) {
            throw new InvalidParameterException("context is null");
        }
        boolean isOpenSuc = false;
        try {
            initPara();
            // Power is switched on only after a successful open. A failed open or any exception is
            // reported through `onFailure` and the method returns false.
            isOpenSuc = iComm.openDevice();
            if (isOpenSuc) iComm.powerOn();
            if (!isOpenSuc) listener.onFailure("open Serial port fail");
        } catch (Exception ex) {
            ex.printStackTrace();
            listener.onFailure(ex.getMessage());
        }
        if (isDebugMode) Log.e(TAG,"打开串口=" + isOpenSuc);
        // Runs after every open attempt, even a failed one. Its null check and catch stop it from
        // throwing when `initPara` never completed.
        discFrame();
        return isOpenSuc;
    }

    public synchronized void closeSerial() {
        // The stop flag is set before the disconnect frame is sent, so any running flow that
        // checks it can stop early.
        isTermination = true;
        try {
            if (commServer != null && iComm != null) {
                commServer.discFrame(framePara, iComm);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            listener.onFailure(ex.getMessage());
        }
        // The device is closed even if the disconnect frame threw, because that exception is
        // caught above.
        close();
        if (isDebugMode) Log.e(TAG,"串口关闭操作正常结束");
    }

    private void close() {
        isTermination = true;
        if (isDebugMode) Log.v(TAG,"正在关闭串口操作");
        try {
            if (iComm != null) {
                // The device is closed before power is cut. A null `iComm`, meaning the port was
                // never initialised, makes this a no-op.
                iComm.closeDevice();
                iComm.powerOff();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            listener.onFailure(ex.getMessage());
        }
    }

    /**
     * Relay passed to the chain and server. Each callback captures its arguments and posts a task
     * that runs them for every entry of `listenerList` on the main thread.
     */
    protected IHexListener listener = new IHexListener() {
        @Override
        public void onFailure(final String msg) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (IHexListener item : listenerList) {
                        item.onFailure(msg);
                    }
                }
            });
        }

        @Override
        public void onSend(final String source) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (IHexListener item : listenerList) {
                        item.onSend(source);
                    }
                }
            });
        }

        @Override
        public void onReceive(final String source) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (IHexListener item : listenerList) {
                        item.onReceive(source);
                    }
                }
            });
        }

        @Override
        public void onOpen(final CommPara para, final boolean isSuccess) {
            // A failed open sets the stop flag at once on the calling thread, before the posted
            // notification reaches listeners.
            if (!isSuccess) {
                isTermination = true;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (IHexListener item : listenerList) {
                        item.onOpen(para, isSuccess);
                    }
                }
            });
        }

        @Override
        public void onClose(final CommPara para, final boolean isSuccess) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (IHexListener item : listenerList) {
                        item.onClose(para, isSuccess);
                    }
                }
            });
        }

        @Override
        public void onSuccess(final byte[] bytes) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (IHexListener item : listenerList) {
                        item.onSuccess(bytes);
                    }
                }
            });
        }

        @Override
        public void onSuccess(final List<TranXADRAssist> dataList) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (IHexListener item : listenerList) {
                        item.onSuccess(dataList);
                    }
                }
            });
        }

        @Override
        public void onSuccessBlock(final List<List<TranXADRAssist>> blockList) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (IHexListener item : listenerList) {
                        item.onSuccessBlock(blockList);
                    }
                }
            });
        }

        @Override
        public void onFinish() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (IHexListener item : listenerList) {
                        item.onFinish();
                    }
                }
            });
        }

        @Override
        public void onSuccess(final TranXADRAssist data, final int pos) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (IHexListener item : listenerList) {
                        item.onSuccess(data, pos);
                    }
                }
            });
        }
    };


    /**
     * Dereferences `iComm` without a check, so `initPara` (normally through `openSerial`) must
     * have run first, or this throws; `powerOn` and `powerOff` share this precondition.
     */
    public void onDestroy() {
        iComm.onDestroy();
    }
}
