/*
 * Base class that configures and opens a meter communication port, then tears it down. Chained
 * setters store options in a ParaConfig, and some also write the current HXFramePara. initPara
 * picks a port/server pair by protocol code and rebuilds CommPara and HXFramePara from that
 * config. openSerial calls initPara and then takes one of two paths: it opens a named port,
 * retrying up to five names, or it opens the first detected USB serial port. In both cases it then
 * sends a disconnect frame; closeSerial disconnects, closes and cuts power. Protocol objects
 * report through the inner listener field, which reposts every event to the main thread for the
 * single registered IHexListener; setContext must run before the USB path, and onDestroy undoes
 * its receiver registration.
 */
package cn.renbevex.serial.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import cn.renbevex.serial.DeviceControl;
import cn.renbevex.serial.HexDevice;
import cn.renbevex.serial.HexStringUtil;
import cn.renbevex.serial.IHexListener;
import cn.renbevex.serial.ParaConfig;
import cn.renbevex.serial.RS232Controller;
import cn.renbevex.serial.model.CommPara;
import cn.renbevex.serial.model.HXFramePara;
import cn.renbevex.serial.model.TranXADRAssist;
import cn.renbevex.serial.protocol.dlms.comm.DlmsOpticalSerialPort;
import cn.renbevex.serial.protocol.dlms.services.CommServerDlms;
import cn.renbevex.serial.protocol.dlms.services.dlmsService;
import cn.renbevex.serial.protocol.dlt645.comm.C645OpticalSerialPort;
import cn.renbevex.serial.protocol.dlt645.services.CommServerC645;
import cn.renbevex.serial.protocol.iComm.AbsCommAction;
import cn.renbevex.serial.protocol.iComm.AbsCommServer;
import cn.renbevex.serial.protocol.iec21.comm.Iec21OpticalSerialPort;
import cn.renbevex.serial.protocol.iec21.services.CommServer21;

import com.cbl.usbserial.Permission;
import com.cbl.usbserial.driver.UsbSerialDriver;
import com.cbl.usbserial.driver.UsbSerialPort;
import com.cbl.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

/**
 * The action, actionSync, read and write methods here either do nothing or return their argument
 * untouched, so protocol-specific work only happens where a subclass overrides them.
 */
public abstract class IBaseApi {

    private static final String TAG = IBaseApi.class.getSimpleName();
    /**
     * 通讯参数
     */
    protected HXFramePara framePara = new HXFramePara();
    /**
     * 通讯参数配置 可供用户修改
     */
    protected CommPara cPara = new CommPara();
    /**
     * 串口芯片
     */
    protected UsbSerialPort serialPort;
    /**
     * 操作上下文
     */
    protected Context mContext;
    /**
     * 事件监听
     */
    protected List<IHexListener> listenerList = new ArrayList<>();
    /**
     * 串口端口操作
     */
    protected AbsCommAction iComm;
    /**
     * 串口收发操作
     */
    protected AbsCommServer commServer;
    /**
     * 是否被终止
     */
    protected boolean isTermination = false;
    /**
     * 参数配置
     */
    protected ParaConfig config = new ParaConfig();
    /**
     * 板载外设电源控制
     */
    protected DeviceControl deviceControl;
    /**
     * 调试模式
     * <li>true：打印log进行调试</li>
     * <li>false：不打印</li>
     */
    protected boolean isDebugMode = true;
    /**
     * ========================加解密参数=====================================
     */
    protected String apiKey = "";
    protected String apiSecret = "";
    /**
     * 鉴权
     */
    protected static boolean isVerifySuc = false;
    /**
     * Bound to the main looper, so every callback posted through it runs on the UI thread
     * whichever thread raised the event.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 添加监听，每次只能添加一个
     *
     * @param listener 监听
     */
    public void addListener(IHexListener listener) {
        // Clearing first keeps at most one entry, so the fan-out loops in the listener field reach
        // only the most recently added listener.
        listenerList.clear();
        listenerList.add(listener);
    }

    /**
     * 设置上下文，并注册USB插拔监听
     *
     * @param context 上下文
     */
    public void setContext(@NonNull final Context context) {
        // The application context is kept rather than the caller's, and the USB receiver is
        // registered on it; onDestroy unregisters that same receiver, so the two calls are meant
        // to be paired.
        this.mContext = context.getApplicationContext();
        registerUsb();
    }

    /**
     * 设置是否自动找取串口
     *
     * @param isAuto true:自动
     * @return this
     */
    public IBaseApi setAutoSerialPort(boolean isAuto) {
        config.autoSerialPort = isAuto;
        return this;
    }

    /**
     * 设置是否第一帧
     *
     * @param bool true/false
     * @return this
     */
    public IBaseApi setIsFirstFrame(boolean bool) {
        // Writes both config, which the next initPara copies, and the live framePara, so the value
        // holds whether or not initPara has already run.
        config.firstFrame = bool;
        framePara.firstFrame = bool;
        return this;
    }

    /**
     * 设置socket ip和端口
     *
     * @param ip   ip
     * @param port 端口号
     * @return this
     */
    public IBaseApi setIpAndPort(String ip, int port) {
        config.ip = ip;
        config.port = port;
        return this;
    }

    /**
     * 波特率
     *
     * @param baudRate 波特率
     * @return this
     */
    public IBaseApi setBaudRate(int baudRate) {
        config.baudRate = baudRate;
        // cPara is updated here, but framePara.baudRate is only refreshed by the next initPara.
        cPara.BRate = baudRate;
        return this;
    }

    /**
     * 通信发送帧前的延时时间
     *
     * @param time 毫秒
     * @return this
     */
    public IBaseApi setSleepSendTime(long time) {
        config.sleepSendTime = time;
        // The long is narrowed to int; a value above Integer.MAX_VALUE would wrap to a negative
        // delay.
        framePara.SleepT = (int) config.sleepSendTime;
        return this;
    }

    /**
     * 通信发送后接收数据的延时时间
     *
     * @param time 毫秒
     * @return this
     */
    public IBaseApi setSleepReceiveTime(long time) {
        config.sleepReceiveTime = time;
        framePara.sleepReceiveT = (int) config.sleepReceiveTime;
        return this;
    }

    /**
     * 通信接收后判断没有数据的等待时间
     *
     * @param time 毫秒
     * @return this
     */
    public IBaseApi setDataFrameWaitTime(long time) {
        config.dataFrameWaitTime = time;
        framePara.dataFrameWaitTime = (int) config.dataFrameWaitTime;
        return this;
    }

    /**
     * 是否是 E 模式
     *
     * @param bool true/false
     * @return this
     */
    public IBaseApi setIsEMode(boolean bool) {
        config.isEMode = bool;
        framePara.isEMode = config.isEMode;
        return this;
    }

    /**
     * 数据是否需要移位
     *
     * @param bool true 移位， false 不移位
     * @return this
     */
    public IBaseApi setNeedMoveData(boolean bool) {
        // Read only by sendUpgrade at send and receive time, so no framePara copy is kept.
        config.needMoveData = bool;
        return this;
    }

    /**
     * 设置表号
     *
     * @param strMeterNo 表号
     * @return this
     */
    public IBaseApi setStrMeterNo(String strMeterNo) {
        config.strMeterNo = strMeterNo;
        framePara.strMeterNo = strMeterNo;
        return this;
    }

    /**
     * 设置源地址
     *
     * @param strSourceAddr sourceAddr
     * @return this
     */
    public IBaseApi setStrSourceAddr(String strSourceAddr) {
        config.strSourceAddr = strSourceAddr;
        framePara.SourceAddr = HexStringUtil.getMeterAddr(strSourceAddr)[0];
        return this;
    }

    /**
     * 是否是鉴权帧
     *
     * @param bool 是否鉴权帧 true/false
     * @return this
     */
    public IBaseApi setIsAuthenticationFrame(boolean bool) {
        config.authenticationFrame = bool;
        framePara.authenticationFrame = bool;
        return this;
    }

    /**
     * 初始化串口参数
     */
    public void initPara() {
        // Protocol codes come in pairs that share one port class and one server class; any other
        // code throws before iComm or commServer is reassigned, leaving the previous pair in
        // place.
        if (config.protocol == 2 || config.protocol == 3) {
            iComm = new C645OpticalSerialPort();
            commServer = new CommServerC645();
        } else if (config.protocol == 0 || config.protocol == 5) {
            iComm = new DlmsOpticalSerialPort();
            commServer = new CommServerDlms();
        } else if (config.protocol == 1 || config.protocol == 4) {
            iComm = new Iec21OpticalSerialPort();
            commServer = new CommServer21();
        } else {
            throw new InvalidParameterException("参数协议不支持");
        }
        //添加监听，串口收发操作、串口收发
        iComm.setListener(listener);
        // Both objects report to the inner listener field, which forwards to the registered
        // IHexListener on the main thread.
        commServer.setListener(listener);
        //参数实例化
        framePara = new HXFramePara();
        // framePara was just replaced, so values the setters wrote straight into the old one are
        // discarded and everything below must come from config.
        cPara.ComName = config.strComName;
        framePara.commProtocol = config.protocol;
        framePara.CommMethod = config.commMethod;
        framePara.CommDeviceType = config.commMethod;
        // deviceType 2 overrides whatever port name config held; the same code later makes
        // openSerial and close use the RS232 power calls instead of the board power pin.
        if (config.deviceType == 2) {
            cPara.ComName = "/dev/ttySAC3";
        }
        cPara.BRate = config.baudRate;
        cPara.DBit = config.nBits;
        // Parity is derived by HexDevice.VerifySource from the mVerify code, which is also kept
        // unchanged in nPty.
        cPara.Pty = new HexDevice.VerifySource().getType(config.mVerify);
        cPara.nPty = config.mVerify;
        cPara.Sbit = config.nStop;
        cPara.ip = config.ip;
        cPara.port = config.port;

        framePara.isEMode = config.isEMode;
        framePara.authenticationFrame = config.authenticationFrame;
        framePara.firstFrame = config.firstFrame;
        framePara.Mode = config.authMode;
        framePara.enLevel = (byte) config.enLevel;
        framePara.SourceAddr = HexStringUtil.getMeterAddr(config.strSourceAddr)[3];
        // TextUtils.isEmpty treats null and an empty string alike, so either gives the default
        // meter number.
        framePara.strMeterNo = TextUtils.isEmpty(config.strMeterNo) ? "01" : config.strMeterNo;
        framePara.SleepT = (int) config.sleepSendTime;
        framePara.sleepReceiveT = (int) config.sleepReceiveTime;
        // The fixed values set below do not come from config, so no setter can change them.
        framePara.ByteWaitT = 1500;
        framePara.Pwd = config.strMeterPwd;
        framePara.aesKey = config.aesKey;
        framePara.auKey = config.auKey;
        framePara.enKey = config.enKey;
        framePara.setStrsysTitleC("4845430005000001");
        framePara.encryptionMethod = config.encryptionMode;
        framePara.sysTitleS = new byte[8];
        framePara.MaxSendInfo_Value = 255;
        //波特率设置等待时间
        framePara.sleepChangeBaudRate = config.changeBaudRateSleepTime;
        framePara.baudRate = config.baudRate;
        framePara.isFixedChannel = config.fixedChannel;
        framePara.channelBaudRate = config.channelBaudRate;
        framePara.handType = config.handType;
        framePara.meterType = config.meterType;
        framePara.dataFrameWaitTime = (int) config.dataFrameWaitTime;
        framePara.handWaitTime = (int) config.handWaitTime;
        // Printed to standard output whether or not isDebugMode is set.
        System.out.println("HexUsbSerial " + "通讯参数 baudRate=" + framePara.baudRate
                + "||Comm=" + cPara.ComName
                + "||sleep-send=" + framePara.SleepT
                + "||sleep-receiver=" + framePara.sleepReceiveT);
    }

    /**
     * 抄读,主动上报，写
     *
     * @param assist 查询对象
     */
    protected void action(TranXADRAssist assist) {

    }

    /**
     * 抄读,主动上报，写
     *
     * @param assistList 查询对象
     */
    protected void action(List<TranXADRAssist> assistList) {

    }

    /**
     * 抄读,主动上报，写
     *
     * @param assist 查询对象
     * @return assist
     */
    protected TranXADRAssist actionSync(TranXADRAssist assist) {
        // Callers get back the same object unchanged unless a subclass overrides this.
        return assist;
    }

    /**
     * 读取
     *
     * @param assist 对象
     * @return assist
     */
    protected TranXADRAssist read(TranXADRAssist assist) {
        return assist;
    }

    /**
     * 写入
     *
     * @param assist assist
     * @return assist
     */
    protected TranXADRAssist write(TranXADRAssist assist) {
        return assist;
    }

    /**
     * 发送升级数据
     *
     * @param assist 对象
     * @return assist
     */
    protected TranXADRAssist sendUpgrade(TranXADRAssist assist) {
        // Both objects are created by initPara; before any openSerial they are null and the call
        // reports an error through the assist rather than throwing.
        if (iComm == null || commServer == null) {
            assist.aResult = false;
            assist.errMsg = "串口未开启";
            return assist;
        }
        // The caller's writeData is preserved in originalWriteData and only processWriteData is
        // passed on for sending.
        assist.originalWriteData = assist.writeData;
        assist.processWriteData = HexStringUtil.upgradeEncrypt(assist.originalWriteData);
        // With needMoveData the payload is shifted after encryption, and the reply is shifted back
        // with moveRecData before decryption, so the steps mirror each other.
        if (config.needMoveData) {
            assist.processWriteData = HexStringUtil.getDisplacement(assist.processWriteData);
        }
        assist = commServer.sendUpgrade(framePara, iComm, assist);
        if (assist.aResult) {
            if (config.needMoveData) {
                assist.recStrData = HexStringUtil.moveRecData(assist.recStrData);
            }
            // aResult ends true only if the transport succeeded and decryptUpgrade accepts the
            // reply against expectValue.
            assist.aResult = HexStringUtil.decryptUpgrade(assist.recStrData, assist.expectValue);
        }
        return assist;
    }

    /**
     * 直接发送十六进制数据
     *
     * @param assist 对象
     * @return assist
     */
    protected TranXADRAssist sendTest(TranXADRAssist assist) {
        if (iComm == null || commServer == null) {
            assist.aResult = false;
            assist.errMsg = "串口未开启";
            return assist;
        }
        // Bypasses commServer and framePara entirely: the hex text in value goes out as raw bytes
        // with no framing, and aResult reflects only whether sendByt succeeded.
        assist.aResult = iComm.sendByt(HexStringUtil.hexToByte(assist.value));
        return assist;
    }

    /**
     * 获取 Rate Scaler
     *
     * @param recData 接收数据
     * @return Rate Scaler
     */
    public String getObisScaleUnit(final String recData) {
        // Static parsing helper that does not need an open port.
        return dlmsService.GetObisScaleUnit(recData);
    }

    /**
     * 获取串口
     *
     * @return List<UsbSerialPort>
     */
    public List<UsbSerialPort> getUsbSerialPort() {
        // Needs setContext to have run first, since mContext is dereferenced here.
        mContext = mContext.getApplicationContext();
        final UsbManager mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        if (mUsbManager == null) {
            return new ArrayList<>();
        }
        // Each driver may expose several ports; they are flattened into one list in driver order,
        // and openSerial uses only the first entry.
        final List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(mUsbManager);
        final List<UsbSerialPort> result = new ArrayList<>();
        for (final UsbSerialDriver driver : drivers) {
            final List<UsbSerialPort> ports = driver.getPorts();
            Log.d("Base Api", String.format("+ %s: %s port%s",
                    driver, ports.size(), ports.size() == 1 ? "" : "s"));
            result.addAll(ports);
        }
        return result;
    }

    /**
     * 判断串口是否开启
     *
     * @return boolean
     */
    protected boolean isCanNext() {
        // Reports open only when initPara has produced both objects and the port itself says it is
        // open.
        if (commServer == null || framePara == null || iComm == null) {
            return false;
        }
        return iComm.getSerialStatus();
    }

    /**
     * 打开电源
     */
    public void powerOn() {
        try {
            // The controller is created lazily and kept until powerOff clears it, so repeated
            // powerOn calls reuse it.
            if (deviceControl == null) {
                deviceControl = new DeviceControl("/sys/class/misc/mtgpio/pin");
            }
            deviceControl.PowerOnDevice("-wdout94 1");
            // Blocks the calling thread for 1.5 seconds after switching on, which also holds the
            // openSerial lock for that time when called from there.
            SystemClock.sleep(1500);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭电源
     */
    public void powerOff() {
        // Does nothing if powerOn never created the controller; if power-off throws, the reference
        // is kept, so a later call can try again.
        if (deviceControl != null) {
            try {
                deviceControl.PowerOffDevice("-wdout94 0");
                //置空，主要为了被回收
                deviceControl = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Power-on path used when deviceType is 2; exceptions are printed and swallowed, so callers
     * cannot tell whether power came on, and the 1.5 second wait is skipped on failure.
     */
    public void powerHT380AOn() {
        try {
            RS232Controller.getInstance().Rs232_PowerOn();
            SystemClock.sleep(1500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Counterpart used by close when deviceType is 2; failures are only printed.
     */
    public void powerHT380AOff() {
        try {
            RS232Controller.getInstance().Rs232_PowerOff();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 插拔事件
     */
    protected void registerUsb() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
        // Uses the application context stored by setContext; onDestroy is the only place that
        // unregisters this receiver.
        mContext.registerReceiver(mUsbReceiver, intentFilter);
    }

    private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // On detach the port is closed on a new thread, so the broadcast callback is not held
            // up by close and its power-off, and the failure is reported without waiting for close
            // to finish.
            if ("android.hardware.usb.action.USB_DEVICE_DETACHED".equals(action)) {
                Log.e(TAG, "拔出usb了");
                UsbDevice device = (UsbDevice) intent.getParcelableExtra("device");
                if (device != null) {
                    Log.e(TAG, "设备的VendorId值为：" + device.getVendorId() + "||ProductId值为:" + device.getProductId());
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        close();
                    }
                }).start();
                listener.onFailure("USB DEVICE DETACHED");
            } else if ("android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(action)) {
                Log.e(TAG, "插入usb了");
                UsbDevice device = (UsbDevice) intent.getParcelableExtra("device");
                if (device != null) {
                    Log.e(TAG, "设备的VendorId值为：" + device.getVendorId() + "||ProductId值为:" + device.getProductId());
                }
            }
        }
    };

    /**
     * 强制挂断
     */
    protected void discFrame() {
        try {
            // Errors here are printed but not sent to the listener, unlike the disconnect in
            // closeSerial.
            if (commServer != null && iComm != null) {
                //切断链路
                commServer.discFrame(framePara, iComm);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开串口
     *
     * @return 成功/失败
     */
    public synchronized boolean openSerial() {
        boolean isOpenSuc = false;
        isTermination = false;
        // Named-port path, taken unless the device is external, or whenever an ip is set;
        // otherwise control falls through to USB discovery further down.
        if (!config.isExternalDevice || (config.ip != null && config.ip.length() != 0)) {
            try {
                initPara();
                int pos = 0;
                // Up to five attempts. After each failure pos grows and the last character of the
                // port name is replaced by it, so starting from ttySAC3 the names tried are
                // ttySAC3, ttySAC1, ttySAC2, ttySAC3 and ttySAC4; only one trailing character is
                // ever swapped.
                while (!isOpenSuc && pos < 5) {
                    // Each attempt needs a fresh port object, grouped by protocol as in initPara.
                    if (config.protocol == 0 || config.protocol == 5) {
                        iComm = new DlmsOpticalSerialPort();
                    } else if (config.protocol == 2 || config.protocol == 3) {
                        iComm = new C645OpticalSerialPort();
                    } else if (config.protocol == 1 || config.protocol == 4) {
                        iComm = new Iec21OpticalSerialPort();
                    }
                    // openDevice hands back the opened port object, or null, and null is the only
                    // failure signal checked here.
                    iComm = commServer.openDevice(iComm, cPara);
                    if (iComm != null) {
                        isOpenSuc = true;
                        isTermination = false;
                        //需要外接电源
                        if (config.deviceType == 2) {
                            // Power is applied only after a successful open, through the RS232
                            // controller for deviceType 2 and the board pin otherwise.
                            powerHT380AOn();
                        } else {
                            powerOn();
                        }
                        break;
                    } else {
                        isOpenSuc = false;
                        pos++;
                        //换下一个串口号重试
                        cPara.ComName = cPara.ComName.substring(0, cPara.ComName.length() - 1) + pos;
                    }
                }
                // The listener gets a single failure after all attempts, not one per attempt.
                if (!isOpenSuc) {
                    listener.onFailure("open Serial port fail");
                }
            } catch (Exception e) {
                // An exception, such as initPara rejecting the protocol code, ends the retries at
                // once and is reported with its message.
                e.printStackTrace();
                listener.onFailure(e.getMessage());
            }
            // The disconnect frame that follows is sent whether or not opening succeeded;
            // discFrame does nothing when iComm is null.
            if (isDebugMode) {
                Log.e(TAG, "打开串口=" + isOpenSuc);
            }
            //最后再强制挂断
            discFrame();
            return isOpenSuc;
        }
        // On the USB path an already open port returns false, the same value as a failure, so the
        // result alone cannot tell the two apart.
        if (isCanNext()) {
            if (isDebugMode) {
                Log.e(TAG, "串口已经开启");
            }
            return false;
        }
        if (mContext == null) {
            throw new InvalidParameterException("context is null");
        }
        // A permission request is made before probing, then the thread sleeps 1.5 seconds to give
        // it time.
        Permission.getInstance().openUsbDevice(mContext);
        SystemClock.sleep(1500);
        initPara();
        List<UsbSerialPort> usbSerialPortList = getUsbSerialPort();
        if (usbSerialPortList.size() == 0) {
            if (isDebugMode) {
                Log.e(TAG, "未检测到任何外置设备");
            }
            listener.onFailure("No external equipment was detected");
            return false;
        }
        // Only the first detected port is used, however many the drivers report.
        serialPort = usbSerialPortList.get(0);
        //申请权限
        boolean hasPermission = Permission.getInstance().hasPermission(serialPort.getDriver().getDevice());
        if (!hasPermission) {
            Permission.getInstance().openUsbDevice(mContext);
            if (isDebugMode) {
                Log.e(TAG, "usb 申请权限开始");
            }
            // Without permission the thread blocks for ten seconds while the user answers, then
            // tries to open anyway.
            SystemClock.sleep(10 * 1000);
            if (isDebugMode) {
                Log.e(TAG, "usb 申请权限结束");
            }
        }
        // A SecurityException from a refused permission is logged and leaves isOpenSuc false, so
        // the method still reaches the unregister and disconnect steps.
        try {
            isOpenSuc = iComm.openDevice(mContext, serialPort, cPara);
        } catch (SecurityException ex) {
            Log.e(TAG, "User has not given permission to device UsbDevice");
        }
        //解绑权限监听
        Permission.getInstance().unRegister(mContext);
        if (isDebugMode) {
            Log.e(TAG, "开串口结束");
        }
        //最后再强制挂断
        discFrame();
        return isOpenSuc;
    }

    /**
     * 关闭串口
     */
    public synchronized void closeSerial() {
        // Set before disconnecting so that code checking isTermination can stop; close sets it
        // again because the detach receiver calls close on its own.
        isTermination = true;
        try {
            if (commServer != null && iComm != null) {
                //切断链路
                commServer.discFrame(framePara, iComm);
            }
        } catch (Exception e) {
            e.printStackTrace();
            listener.onFailure(e.getMessage());
        }
        close();
        if (isDebugMode) {
            Log.e(TAG, "串口关闭操作正常结束");
        }
    }

    /**
     * 关闭串口并断开电源
     */
    private void close() {
        // Shared by closeSerial and the USB detach receiver; power is cut only when both port
        // objects exist, so a session that was never set up leaves power untouched.
        isTermination = true;
        if (isDebugMode) {
            Log.v(TAG, "正在关闭串口操作");
        }
        try {
            if (commServer != null && iComm != null) {
                commServer.close(iComm);
                if (config.deviceType == 2) {
                    powerHT380AOff();
                } else {
                    powerOff();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            listener.onFailure(e.getMessage());
        }
    }

    /**
     * The single internal listener given to iComm and commServer. Each callback is reposted to the
     * main handler and fanned out to listenerList, so subscribers run on the UI thread even when
     * events come from I/O threads.
     */
    protected IHexListener listener = new IHexListener() {
        @Override
        public void onFailure(final String msg) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // listenerList is read when the runnable runs, not when the event was raised,
                    // so a listener swapped in between receives events raised before it was added.
                    for (final IHexListener listener : listenerList) {
                        listener.onFailure(msg);
                    }
                }
            });
        }

        @Override
        public void onSend(final String source) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (final IHexListener listener : listenerList) {
                        listener.onSend(source);
                    }
                }
            });
        }

        @Override
        public void onReceive(final String source) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (final IHexListener listener : listenerList) {
                        listener.onReceive(source);
                    }
                }
            });
        }

        @Override
        public void onOpen(final CommPara para, final boolean isSuccess) {
            // Only onOpen acts before posting: a failed open sets isTermination at once on the
            // reporting thread.
            if (!isSuccess) {
                isTermination = true;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (final IHexListener listener : listenerList) {
                        listener.onOpen(para, isSuccess);
                    }
                }
            });
        }

        @Override
        public void onClose(final CommPara para, final boolean isSuccess) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (final IHexListener listener : listenerList) {
                        listener.onClose(para, isSuccess);
                    }
                }
            });
        }

        @Override
        public void onSuccess(final byte[] bytes) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (final IHexListener listener : listenerList) {
                        listener.onSuccess(bytes);
                    }
                }
            });
        }

        @Override
        public void onSuccess(final List<TranXADRAssist> dataList) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (final IHexListener listener : listenerList) {
                        listener.onSuccess(dataList);
                    }
                }
            });
        }

        @Override
        public void onSuccessBlock(final List<List<TranXADRAssist>> blockList) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (final IHexListener listener : listenerList) {
                        listener.onSuccessBlock(blockList);
                    }
                }
            });
        }

        @Override
        public void onFinish() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (final IHexListener listener : listenerList) {
                        listener.onFinish();
                    }
                }
            });
        }

        @Override
        public void onSuccess(final TranXADRAssist data, final int pos) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (final IHexListener listener : listenerList) {
                        listener.onSuccess(data, pos);
                    }
                }
            });
        }
    };

    /**
     * 释放对象操作
     */
    public void onDestroy() {
        // The null check makes a second call do nothing; the port is not closed here, which is
        // left to closeSerial.
        if (mContext != null) {
            mContext.unregisterReceiver(mUsbReceiver);
            mContext = null;
        }
    }
}
