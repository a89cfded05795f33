/*
 * Wraps serial-port access for one meter protocol, where each request is a TranXADRAssist whose
 * actionType selects a read, write or action call on the inherited commServer, with framePara and
 * iComm passed along. When config.autoSerialPort is set, each call opens the port itself and
 * closes it afterwards; otherwise the caller must have opened it, which read, write and actionSync
 * check through isCanNext(). A failure to open is reported inside the assist by setting errMsg and
 * clearing aResult. The list form of action works through a queue, reports each item to the
 * listener with its position, and carries framePara's first-frame and authentication flags from
 * one item to the next.
 */
package cn.renbevex.serial.api;

import android.os.SystemClock;
import android.text.TextUtils;

import cn.renbevex.serial.IHexListener;
import cn.renbevex.serial.ParaConfig;
import cn.renbevex.serial.model.TranXADRAssist;

import java.util.ArrayList;
import java.util.List;

/**
 * 串口21协议实现.<br>
 * API调用顺序:<br>
 * 初始化{@linkplain #getInstance(ParaConfig)}->成功->业务处理->关闭通道{@linkplain #closeSerial()}</br>
 */
public final class Hex21Api extends IBaseApiII {
    /**
     * Holds the object most recently built by getInstance; each call replaces it, and earlier
     * objects stay usable by whoever kept them.
     */
    private static Hex21Api instance;
    private static final String TAG = Hex21Api.class.getSimpleName();

    /**
     * 获取实例(每次调用都会新建实例)
     *
     * @param con 配置参数对象 {@code ParaConfig}
     * @return {@code Hex21Api}
     */
    public static Hex21Api getInstance(ParaConfig con) {
        synchronized (Hex21Api.class) {
            instance = new Hex21Api(con);
            return instance;
        }
    }

    /**
     * 构造方法
     *
     * @param con 配置参数对象 {@code ParaConfig}
     */
    public Hex21Api(ParaConfig con) {
        config = con;
    }

    /**
     * 添加监听回调
     *
     * @param listener {@link IHexListener}
     */
    @Override
    public void addListener(IHexListener listener) {
        super.addListener(listener);
    }

    /**
     * 读取操作
     *
     * @param assist 传输对象 {@code TranXADRAssist}
     * @return {@code TranXADRAssist}
     */
    @Override
    protected TranXADRAssist read(TranXADRAssist assist) {
        // With autoSerialPort the port is opened and closed around this single read; without it
        // the port must already be open and is left open afterwards.
        if (config.autoSerialPort) {
            if (openSerial()) {
                assist = commServer.read(framePara, iComm, assist);
                closeSerial();
            } else {
                assist.errMsg = "not open serial";
                assist.aResult = false;
            }
        } else {
            if (isCanNext()) {
                assist = commServer.read(framePara, iComm, assist);
            } else {
                assist.errMsg = "not open serial";
                assist.aResult = false;
            }
        }

        return assist;
    }

    /**
     * 写入操作
     *
     * @param assist 传输对象 {@code TranXADRAssist}
     * @return {@code TranXADRAssist}
     */
    @Override
    protected TranXADRAssist write(TranXADRAssist assist) {
        // Same open/close handling as read, but the request goes to commServer.write.
        if (config.autoSerialPort) {
            if (openSerial()) {
                assist = commServer.write(framePara, iComm, assist);
                closeSerial();
            } else {
                assist.errMsg = "not open serial";
                assist.aResult = false;
            }
        } else {
            if (isCanNext()) {
                assist = commServer.write(framePara, iComm, assist);
            } else {
                assist.errMsg = "not open serial";
                assist.aResult = false;
            }
        }

        return assist;
    }

    /**
     * 执行
     *
     * @param assist 传输对象 {@code TranXADRAssist}
     * @return {@code TranXADRAssist}
     */
    public synchronized TranXADRAssist execute(TranXADRAssist assist) {
        if (config.autoSerialPort && !openSerial()) {
            assist.errMsg = "not open serial";
            assist.aResult = false;
            return assist;
        }
        // Action types: 1 reads, 2 writes, 3 and 6 both go to commServer.action; any other value
        // fails with "No Action Error" without contacting the device.
        switch (assist.actionType) {
            case 1:
                assist = commServer.read(framePara, iComm, assist);
                break;
            case 2:
                assist = commServer.write(framePara, iComm, assist);
                break;
            case 3:
            case 6:
                assist = commServer.action(framePara, iComm, assist);
                break;
            default:
                assist.errMsg = "No Action Error";
                assist.aResult = false;
                break;
        }
        // Runs after every branch of the switch, including an unknown action type, so a port
        // opened above is closed again before returning.
        if (config.autoSerialPort) {
            closeSerial();
        }
        return assist;
    }

    /**
     * 同步执行动作
     */
    @Override
    protected TranXADRAssist actionSync(TranXADRAssist assist) {
        // Same open/close handling as read, but the request goes to commServer.action.
        if (config.autoSerialPort) {
            if (openSerial()) {
                assist = commServer.action(framePara, iComm, assist);
                closeSerial();
            } else {
                assist.errMsg = "not open serial";
                assist.aResult = false;
            }
        } else {
            if (isCanNext()) {
                assist = commServer.action(framePara, iComm, assist);
            } else {
                assist.errMsg = "not open serial";
                assist.aResult = false;
            }
        }

        return assist;
    }

    /**
     * 发送升级数据
     */
    @Override
    protected TranXADRAssist sendUpgrade(TranXADRAssist assist) {
        return super.sendUpgrade(assist);
    }

    /**
     * 执行值回调, 值回调结果在{@linkplain cn.renbevex.serial.IHexListener#onSuccess(TranXADRAssist, int)}
     *
     * @param assist {@code TranXADRAssist}
     */
    @Override
    public void action(TranXADRAssist assist) {
        // Wrapped in a new ArrayList because the list overload removes items as it goes, which a
        // fixed-size list would not allow.
        List<TranXADRAssist> tranList = new ArrayList<>();
        tranList.add(assist);
        action(tranList);
    }

    /**
     * 执行值回调, 值回调结果在{@linkplain cn.renbevex.serial.IHexListener#onSuccess(TranXADRAssist, int)}
     *
     * @param assistList {@code List<TranXADRAssist>}
     */
    @Override
    public void action(List<TranXADRAssist> assistList) {
        // Nothing happens unless autoSerialPort is set and the port opens: the list is left as it
        // was and the listener is not called.
        if (config.autoSerialPort && openSerial()) {
            TranXADRAssist assist;
            int pos = 0;
            // The queue is consumed from its head, so the caller's list is empty when the loop
            // ends; pos counts processed items and is passed to the listener.
            while (assistList.size() > 0) {
                assist = assistList.get(0);
                // Both copies start as the raw writeData, so later processing can change
                // processWriteData while originalWriteData keeps the input.
                assist.processWriteData = assist.writeData;
                assist.originalWriteData = assist.writeData;
                if (!TextUtils.isEmpty(assist.obis)) {
                    // A typed item with no structure gets one StructBean built from its own value,
                    // scale, name and unit; definiteDataType replaces dataType unless it is -1, so
                    // dataType 9 with definiteDataType -1 gives a bean of type 9.
                    if (assist.dataType > 0 && (assist.structList == null || assist.structList.size() == 0)) {
                        TranXADRAssist.StructBean bean = new TranXADRAssist.StructBean();
                        bean.value = assist.processWriteData;
                        bean.dataType = assist.definiteDataType == -1 ? assist.dataType : assist.definiteDataType;
                        bean.scale = assist.scale;
                        bean.name = assist.name;
                        bean.unit = assist.unit;
                        assist.structList = new ArrayList<>();
                        assist.structList.add(bean);
                    }
                    // Only types 1, 2 and 3 are sent here; any other type leaves the assist
                    // unchanged, so its aResult is whatever it already held.
                    switch (assist.actionType) {
                        case 1:
                            assist = commServer.read(framePara, iComm, assist);
                            break;
                        case 2:
                            assist = commServer.write(framePara, iComm, assist);
                            break;
                        case 3:
                            assist = commServer.action(framePara, iComm, assist);
                            break;
                    }
                    // After a success the next item is sent with the first-frame and
                    // authentication flags cleared; after a failure both flags are reset from
                    // config for the next item.
                    if (assist.aResult) {
                        framePara.firstFrame = false;
                        framePara.authenticationFrame = false;
                    } else {
                        //恢复应用层数据
                        framePara.firstFrame = config.firstFrame;
                        framePara.authenticationFrame = config.authenticationFrame;
                    }
                } else {
                    // An item without obis is not sent: it is marked failed with value "-1", and
                    // the port is closed and reopened before the next item.
                    closeSerial();
                    assist.aResult = false;
                    assist.value = "-1";
                    assist.errMsg = "obis is empty";
                    openSerial();
                }
                // Every item, failed or not, is reported through onSuccess, so listeners must
                // check aResult.
                listener.onSuccess(assist, pos);
                assistList.remove(0);
                pos++;
                // Pauses framePara.SleepT milliseconds after each item, the last one included.
                SystemClock.sleep(framePara.SleepT);
            }
            if (config.autoSerialPort) {
                closeSerial();
            }
        }
    }

    /**
     * 打开串口
     *
     * @return {@code true}:成功, {@code false}:失败
     */
    @Override
    public synchronized boolean openSerial() {
        // Synchronized on this object, the same lock execute holds, so an open cannot interleave
        // with a running execute.
        return super.openSerial();
    }

}
