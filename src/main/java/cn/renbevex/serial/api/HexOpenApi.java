/*
 * Routes meter-communication calls to one of four protocol handlers, chosen by config.protocol.
 * The constructor creates only the handler that matches the protocol value (0 or 5, 2 or 3, 1 or
 * 4, or 6). Every later method reads config.protocol again to pick which handler field to call, so
 * the value must stay as it was at construction, or the chosen field may be null. Data calls take
 * a TranXADRAssist and return whatever object the handler gives back, and several of them check
 * the context and obis before forwarding. Setters forward to the handler and return this for
 * chaining, while a protocol outside 0 to 6 skips every handler.
 */
package cn.renbevex.serial.api;

import android.content.Context;
import android.support.annotation.NonNull;

import cn.renbevex.serial.HexStringUtil;
import cn.renbevex.serial.IHexListener;
import cn.renbevex.serial.ParaConfig;
import cn.renbevex.serial.model.TranXADRAssist;

import com.cbl.usbserial.driver.UsbSerialPort;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends IBaseApiII and uses its inherited fields mContext, config, serialPort, apiKey, apiSecret
 * and isVerifySuc; only mContext, config and serialPort are read again after being set.
 */
public class HexOpenApi extends IBaseApiII{
    private static final String TAG = HexOpenApi.class.getSimpleName();
    /**
     * Holds the object from the latest getInstance call; objects built directly with the public
     * constructor are not stored here.
     */
    private static HexOpenApi instance;

    /**
     * At most one of these four handler fields is assigned, by the constructor and according to
     * config.protocol; the rest stay null for the life of the object.
     */
    private Hex21Api hex21Api;
    private Hex645Api hex645Api;
    private HexDlmsApi dlmsApi;
    private HexZigbeeAPI hexZigbeeAPI;

    /**
     * Every call builds a new HexOpenApi and replaces the static instance. The fluent setters
     * below return the receiver.
     */
    public static HexOpenApi getInstance(ParaConfig paraConfig) {
        // Locking on the class object makes concurrent calls replace instance one at a time, and
        // since the return happens inside the lock, each caller gets back the object it built.
        synchronized (HexOpenApi.class) {
            instance = new HexOpenApi(paraConfig);
            return instance;
        }
    }

    /**
     * 初始化并校验密钥，仅当密钥为空串时校验通过
     */
    public boolean init(@NonNull Context context, String apiKey, String apiSecret) {
        // The context and both credentials are stored before the check, so they stay set even when
        // verification fails; isVerifySuc always ends equal to the returned value.
        mContext = context;
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        String val = "";
        if (!val.equals(apiSecret)) {
            isVerifySuc = false;
            return false;
        }
        isVerifySuc = true;
        return true;
    }

    /**
     * Each handler comes from its own class's getInstance with this config. Protocols 0 and 5
     * share the DLMS handler, 2 and 3 share the 645 handler, 1 and 4 share the 21 handler, and 6
     * uses Zigbee. Any other value leaves every handler null.
     */
    public HexOpenApi(ParaConfig con)  {
        config = con;
        if (config.protocol == 0 || config.protocol == 5) {
            dlmsApi = HexDlmsApi.getInstance(config);
        } else if (config.protocol == 2 || config.protocol == 3) {
            hex645Api = Hex645Api.getInstance(config);
        } else if (config.protocol == 1 || config.protocol == 4) {
            hex21Api = Hex21Api.getInstance(config);
        } else if (config.protocol == 6) {
            hexZigbeeAPI = HexZigbeeAPI.getInstance(config);
        }
    }

    @Override
    public void setContext(@NonNull Context context) {
        super.setContext(context);

        // Forwards the same context to whichever handler the constructor created; for a protocol
        // outside 0 to 6, only the inherited setter runs.
        if (config.protocol == 0 || config.protocol == 5) {
            dlmsApi.setContext(context);
        } else if (config.protocol == 2 || config.protocol == 3) {
            hex645Api.setContext(context);
        } else if (config.protocol == 1 || config.protocol == 4) {
            hex21Api.setContext(context);
        } else if (config.protocol == 6) {
            hexZigbeeAPI.setContext(context);
        }
    }

    /**
     * 是否是外置串口设备
     */
    public HexOpenApi setExternalDevice(boolean isExternal) {
        // Writes into the config object, so the external-device checks in action, read, write,
        // actionSync, execute and executeBlock use the new value on their next call.
        config.isExternalDevice = isExternal;
        return this;
    }

    /**
     * 设置外置串口设备
     */
    public HexOpenApi setUsbSerialPort(UsbSerialPort serialPort) {
        // The port is kept only in the inherited serialPort field; this method does not pass it to
        // any handler.
        this.serialPort = serialPort;
        return this;
    }

    @Override
    public synchronized void action(TranXADRAssist tranXADRAssist) {
        // Wraps the single request in a one-element list so that both overloads share the list
        // path. Both overloads are synchronized on this object, so the nested call re-enters the
        // lock the thread already holds.
        List<TranXADRAssist> tranList = new ArrayList<>();
        tranList.add(tranXADRAssist);
        action(tranList);
    }

    @Override
    public synchronized void action(List<TranXADRAssist> assistList) {
        // An external device needs a context, which init sets, so the whole batch is rejected
        // before any handler runs if mContext is still null; for a built-in device, a null context
        // is allowed.
        if(config.isExternalDevice && mContext == null){
            throw new InvalidParameterException("context is null");
        }

        // Unlike read and write, this method makes no obis check: the list goes to the handler as
        // given, and an empty list is forwarded too.
        if (config.protocol == 0 || config.protocol == 5) {
            dlmsApi.action(assistList);
        } else if (config.protocol == 2 || config.protocol == 3) {
            hex645Api.action(assistList);
        } else if (config.protocol == 1 || config.protocol == 4) {
            hex21Api.action(assistList);
        } else if (config.protocol == 6) {
            hexZigbeeAPI.action(assistList);
        }
    }

    /**
     * 发送升级包
     */
    @Override
    public TranXADRAssist sendUpgrade(TranXADRAssist tranXADRAssist){
        // Only protocol 0 reaches the DLMS handler here. With protocol 5, as with an unknown
        // protocol, no branch matches and the argument is returned as given.
        if (config.protocol == 0) {
            tranXADRAssist = dlmsApi.sendUpgrade(tranXADRAssist);
        } else if (config.protocol == 2 || config.protocol == 3) {
            tranXADRAssist = hex645Api.sendUpgrade(tranXADRAssist);
        } else if (config.protocol == 1 || config.protocol == 4) {
            tranXADRAssist = hex21Api.sendUpgrade(tranXADRAssist);
        } else if (config.protocol == 6) {
            tranXADRAssist = hexZigbeeAPI.sendUpgrade(tranXADRAssist);
        }

        return tranXADRAssist;
    }

    /**
     * 发送测试
     */
    @Override
    public TranXADRAssist sendTest(TranXADRAssist tranXADRAssist) {
        // As in sendUpgrade, protocol 5 matches no branch here, so the caller gets its own
        // argument back without any handler call.
        if (config.protocol == 0) {
            tranXADRAssist = dlmsApi.sendTest(tranXADRAssist);
        } else if (config.protocol == 2 || config.protocol == 3) {
            tranXADRAssist = hex645Api.sendTest(tranXADRAssist);
        } else if (config.protocol == 1 || config.protocol == 4) {
            tranXADRAssist = hex21Api.sendTest(tranXADRAssist);
        } else if (config.protocol == 6) {
            tranXADRAssist = hexZigbeeAPI.sendTest(tranXADRAssist);
        }

        return tranXADRAssist;
    }

    /**
     * 读取数据
     */
    @Override
    public TranXADRAssist read(TranXADRAssist tranXADRAssist) {

        // The checks run in order, context first and then obis, so an empty-obis request on an
        // external device with no context reports the context error. A null argument fails with a
        // NullPointerException when obis is read.
        if(mContext == null && config.isExternalDevice){
            throw new InvalidParameterException("context is null");
        }

        if (HexStringUtil.isEmpty(tranXADRAssist.obis)) {
            throw new InvalidParameterException("obis is null");
        }

        // Protocols 0 and 5 take separate branches, but both call the DLMS handler, which gives
        // the same result as the combined test used in write.
        if (config.protocol == 1 || config.protocol == 4) {
            tranXADRAssist = hex21Api.read(tranXADRAssist);
        } else if (config.protocol == 0) {
            tranXADRAssist = dlmsApi.read(tranXADRAssist);
        } else if (config.protocol == 5) {
            tranXADRAssist = dlmsApi.read(tranXADRAssist);
        } else if (config.protocol == 2 || config.protocol == 3) {
            tranXADRAssist = hex645Api.read(tranXADRAssist);
        } else if (config.protocol == 6) {
            tranXADRAssist = hexZigbeeAPI.read(tranXADRAssist);
        }

        return tranXADRAssist;
    }

    /**
     * 写数据
     */
    @Override
    public TranXADRAssist write(TranXADRAssist tranXADRAssist) {

        if(mContext == null && config.isExternalDevice){
            throw new InvalidParameterException("context is null");
        }

        // Same obis rule as read: an empty obis is rejected before any handler is chosen, so no
        // bytes are sent for it.
        if (HexStringUtil.isEmpty(tranXADRAssist.obis)) {
            throw new InvalidParameterException("obis is null");
        }

        // The handler's return value replaces the local reference, and that is what the caller
        // receives; it may be a different instance from the argument passed in.
        if (config.protocol == 1 || config.protocol == 4) {
            tranXADRAssist = hex21Api.write(tranXADRAssist);
        } else if (config.protocol == 0 || config.protocol == 5) {
            tranXADRAssist = dlmsApi.write(tranXADRAssist);
        } else if (config.protocol == 2 || config.protocol == 3) {
            tranXADRAssist = hex645Api.write(tranXADRAssist);
        } else if (config.protocol == 6) {
            tranXADRAssist = hexZigbeeAPI.write(tranXADRAssist);
        }
        return tranXADRAssist;
    }

    @Override
    public TranXADRAssist actionSync(TranXADRAssist tranXADRAssist) {
        // Uses the same two checks as read and write; unlike action, the handler's result is
        // handed straight back to the caller.
        if(mContext == null && config.isExternalDevice){
            throw new InvalidParameterException("context is null");
        }

        if (HexStringUtil.isEmpty(tranXADRAssist.obis)) {
            throw new InvalidParameterException("obis is null");
        }
        
        if (config.protocol == 1 || config.protocol == 4) {
            tranXADRAssist = hex21Api.actionSync(tranXADRAssist);
        } else if (config.protocol == 0 || config.protocol == 5) {
            tranXADRAssist = dlmsApi.actionSync(tranXADRAssist);
        } else if (config.protocol == 2 || config.protocol == 3) {
            tranXADRAssist = hex645Api.actionSync(tranXADRAssist);
        } else if (config.protocol == 6) {
            tranXADRAssist = hexZigbeeAPI.actionSync(tranXADRAssist);
        }
        return tranXADRAssist;
    }

    /**
     * 执行方法
     */
    public synchronized TranXADRAssist execute(TranXADRAssist tranXADRAssist) {
        // This method makes no obis check, and it has no Zigbee branch, so with protocol 6 the
        // argument comes back unchanged.
        if(mContext == null && config.isExternalDevice){
            throw new InvalidParameterException("context is null");
        }

        if (config.protocol == 1 || config.protocol == 4) {
            tranXADRAssist = hex21Api.execute(tranXADRAssist);
        } else if (config.protocol == 0 || config.protocol == 5) {
            tranXADRAssist = dlmsApi.execute(tranXADRAssist);
        } else if (config.protocol == 2 || config.protocol == 3) {
            tranXADRAssist = hex645Api.execute(tranXADRAssist);
        }
        return tranXADRAssist;
    }

    /**
     * 执行方法，返回多条结果，仅DLMS协议支持
     */
    public synchronized List<TranXADRAssist> executeBlock(TranXADRAssist tranXADRAssist) {
        if (mContext == null && config.isExternalDevice) {
            throw new InvalidParameterException("context is null");
        }

        // Starts as an empty list so that protocols other than 0 and 5 get an empty result rather
        // than null; for DLMS, the handler's list replaces it.
        List<TranXADRAssist> assists = new ArrayList<>();
        if (config.protocol == 0 || config.protocol == 5) {
            assists = dlmsApi.executeBlock(tranXADRAssist);
        }
        return assists;
    }

    /**
     * 打开连接
     */
    @Override
    public synchronized boolean openSerial() {
        // Stays false when the protocol matches no handler, so a false result does not by itself
        // mean that a handler tried to open the port and failed.
        boolean isOpen = false;

        if (config.protocol == 1 || config.protocol == 4) {
            isOpen = hex21Api.openSerial();
        } else if (config.protocol == 0 || config.protocol == 5) {
            isOpen = dlmsApi.openSerial();
        } else if (config.protocol == 2 || config.protocol == 3) {
            isOpen = hex645Api.openSerial();
        } else if (config.protocol == 6) {
            isOpen = hexZigbeeAPI.openSerial();
        }

        return isOpen;
    }

    /**
     * 关闭连接
     */
    @Override
    public synchronized void closeSerial() {
        // Synchronized like openSerial, so a close cannot run at the same time as openSerial,
        // action, execute or executeBlock on this object; read, write and actionSync are not
        // synchronized and can overlap with it.
        if (config.protocol == 1 || config.protocol == 4) {
            hex21Api.closeSerial();
        } else if (config.protocol == 0 || config.protocol == 5) {
            dlmsApi.closeSerial();
        } else if (config.protocol == 2 || config.protocol == 3) {
            hex645Api.closeSerial();
        } else if (config.protocol == 6) {
            hexZigbeeAPI.closeSerial();
        }
    }

    @Override
    public void onDestroy() {
        // The port is not closed here, so call closeSerial first if a port may be open.
        if (config.protocol == 1 || config.protocol == 4) {
            hex21Api.onDestroy();
        } else if (config.protocol == 0 || config.protocol == 5) {
            dlmsApi.onDestroy();
        } else if (config.protocol == 2 || config.protocol == 3) {
            hex645Api.onDestroy();
        } else if (config.protocol == 6) {
            hexZigbeeAPI.onDestroy();
        }
    }

    @Override
    public void powerOn() {
        // Power control is forwarded with no context or port check here, unlike the data calls.
        if (config.protocol == 1 || config.protocol == 4) {
            hex21Api.powerOn();
        } else if (config.protocol == 0 || config.protocol == 5) {
            dlmsApi.powerOn();
        } else if (config.protocol == 2 || config.protocol == 3) {
            hex645Api.powerOn();
        } else if (config.protocol == 6) {
            hexZigbeeAPI.powerOn();
        }
    }

    @Override
    public void powerOff() {
        if (config.protocol == 1 || config.protocol == 4) {
            hex21Api.powerOff();
        } else if (config.protocol == 0 || config.protocol == 5) {
            dlmsApi.powerOff();
        } else if (config.protocol == 2 || config.protocol == 3) {
            hex645Api.powerOff();
        } else if (config.protocol == 6) {
            hexZigbeeAPI.powerOff();
        }
    }

    /**
     * 添加监听
     */
    @Override
    public void addListener(IHexListener listener) {
        // The listener is registered only on the active handler, not on this object; with a
        // protocol outside 0 to 6, it is dropped without notice.
        if (config.protocol == 1 || config.protocol == 4) {
            hex21Api.addListener(listener);
        } else if (config.protocol == 0 || config.protocol == 5) {
            dlmsApi.addListener(listener);
        } else if (config.protocol == 2 || config.protocol == 3) {
            hex645Api.addListener(listener);
        } else if (config.protocol == 6) {
            hexZigbeeAPI.addListener(listener);
        }
    }

    @Override
    public HexOpenApi setAutoSerialPort(boolean isAuto) {
        // This and the following setters forward to the active delegate and then return this object
        // for chaining.
        if (config.protocol == 1 || config.protocol == 4) {
            hex21Api.setAutoSerialPort(isAuto);
        } else if (config.protocol == 0 || config.protocol == 5) {
            dlmsApi.setAutoSerialPort(isAuto);
        } else if (config.protocol == 2 || config.protocol == 3) {
            hex645Api.setAutoSerialPort(isAuto);
        } else if (config.protocol == 6) {
            hexZigbeeAPI.setAutoSerialPort(isAuto);
        }
        return this;
    }

    /**
     * 设置波特率
     */
    @Override
    public HexOpenApi setBaudRate(int baudRate) {
        // The rate is passed through with no range check here; the handler receives the raw value.
        if (config.protocol == 1 || config.protocol == 4) {
            hex21Api.setBaudRate(baudRate);
        } else if (config.protocol == 0 || config.protocol == 5) {
            dlmsApi.setBaudRate(baudRate);
        } else if (config.protocol == 2 || config.protocol == 3) {
            hex645Api.setBaudRate(baudRate);
        } else if (config.protocol == 6) {
            hexZigbeeAPI.setBaudRate(baudRate);
        }
        return this;
    }

    /**
     * 设置发送时的睡眠时间
     */
    @Override
    public HexOpenApi setSleepSendTime(long time) {
        // The time is forwarded as a raw long; this class applies no bounds, so zero or negative
        // values reach the handler as given.
        if (config.protocol == 1 || config.protocol == 4) {
            hex21Api.setSleepSendTime(time);
        } else if (config.protocol == 0 || config.protocol == 5) {
            dlmsApi.setSleepSendTime(time);
        } else if (config.protocol == 2 || config.protocol == 3) {
            hex645Api.setSleepSendTime(time);
        } else if (config.protocol == 6) {
            hexZigbeeAPI.setSleepSendTime(time);
        }
        return this;
    }

    /**
     * 设置接收时的睡眠时间
     */
    @Override
    public HexOpenApi setSleepReceiveTime(long time) {
        // Same pass-through as setSleepSendTime, but for the wait on the receiving side.
        if (config.protocol == 1 || config.protocol == 4) {
            hex21Api.setSleepReceiveTime(time);
        } else if (config.protocol == 0 || config.protocol == 5) {
            dlmsApi.setSleepReceiveTime(time);
        } else if (config.protocol == 2 || config.protocol == 3) {
            hex645Api.setSleepReceiveTime(time);
        } else if (config.protocol == 6) {
        hexZigbeeAPI.setSleepReceiveTime(time);
        }
        return this;
    }

    /**
     * 设置是否需要移动数据
     */
    @Override
    public HexOpenApi setNeedMoveData(boolean bool) {
        // Forwards the flag unchanged; this class keeps no copy of it, so only the handler knows
        // its current value.
        if (config.protocol == 1 || config.protocol == 4) {
            hex21Api.setNeedMoveData(bool);
        } else if (config.protocol == 0 || config.protocol == 5) {
            dlmsApi.setNeedMoveData(bool);
        } else if (config.protocol == 2 || config.protocol == 3) {
            hex645Api.setNeedMoveData(bool);
        } else if (config.protocol == 6) {
            hexZigbeeAPI.setNeedMoveData(bool);
        }
        return this;
    }

    /**
     * 设置帧之间的等待时间
     */
    @Override
    public HexOpenApi setDataFrameWaitTime(long waitTime) {
        // The wait is forwarded unchecked, as with the sleep times above.
        if (config.protocol == 1 || config.protocol == 4) {
            hex21Api.setDataFrameWaitTime(waitTime);
        } else if (config.protocol == 0 || config.protocol == 5) {
            dlmsApi.setDataFrameWaitTime(waitTime);
        } else if (config.protocol == 2 || config.protocol == 3) {
            hex645Api.setDataFrameWaitTime(waitTime);
        } else if (config.protocol == 6) {
            hexZigbeeAPI.setDataFrameWaitTime(waitTime);
        }
        return this;
    }

    /**
     * 设置当前模式是否是E模式
     */
    @Override
    public HexOpenApi setIsEMode(boolean bool) {
        // The mode flag lives only in the handler; the other handlers, which were never created,
        // cannot hold a value for it.
        if (config.protocol == 1 || config.protocol == 4) {
            hex21Api.setIsEMode(bool);
        } else if (config.protocol == 0 || config.protocol == 5) {
            dlmsApi.setIsEMode(bool);
        } else if (config.protocol == 2 || config.protocol == 3) {
            hex645Api.setIsEMode(bool);
        } else if (config.protocol == 6) {
            hexZigbeeAPI.setIsEMode(bool);
        }
        return this;
    }

    /**
     * 设置电表ID
     */
    @Override
    public HexOpenApi setStrMeterNo(String str) {
        // The meter number is forwarded with no null, empty or format check here.
        if (config.protocol == 1 || config.protocol == 4) {
            hex21Api.setStrMeterNo(str);
        }  else if (config.protocol == 0 || config.protocol == 5) {
            dlmsApi.setStrMeterNo(str);
        } else if (config.protocol == 2 || config.protocol == 3) {
            hex645Api.setStrMeterNo(str);
        } else if (config.protocol == 6) {
            hexZigbeeAPI.setStrMeterNo(str);
        }
        return this;
    }

    /**
     * 设置源地址
     */
    @Override
    public HexOpenApi setStrSourceAddr(String str) {
        // The source address is forwarded unchecked, in the same way as the meter number.
        if (config.protocol == 1 || config.protocol == 4) {
            hex21Api.setStrSourceAddr(str);
        } else if (config.protocol == 0 || config.protocol == 5) {
            dlmsApi.setStrSourceAddr(str);
        } else if (config.protocol == 2 || config.protocol == 3) {
            hex645Api.setStrSourceAddr(str);
        } else if (config.protocol == 6) {
            hexZigbeeAPI.setStrSourceAddr(str);
        }
        return this;
    }

    /**
     * 设置是否为授权验证帧
     */
    @Override
    public HexOpenApi setIsAuthenticationFrame(boolean bool) {
        // Forwards the flag to the active handler only; nothing in this class reads it back.
        if (config.protocol == 1 || config.protocol == 4) {
            hex21Api.setIsAuthenticationFrame(bool);
        } else if (config.protocol == 0 || config.protocol == 5) {
            dlmsApi.setIsAuthenticationFrame(bool);
        } else if (config.protocol == 2 || config.protocol == 3) {
            hex645Api.setIsAuthenticationFrame(bool);
        } else if (config.protocol == 6) {
            hexZigbeeAPI.setIsAuthenticationFrame(bool);
        }
        return this;
    }

    /**
     * 是否是首帧
     */
    @Override
    public HexOpenApi setIsFirstFrame(boolean bool) {
        // Forwards the first-frame flag to the active handler, and returns this so that the call
        // can end a setter chain.
        if (config.protocol == 1 || config.protocol == 4) {
            hex21Api.setIsFirstFrame(bool);
        } else if (config.protocol == 0 || config.protocol == 5) {
            dlmsApi.setIsFirstFrame(bool);
        } else if (config.protocol == 2 || config.protocol == 3) {
            hex645Api.setIsFirstFrame(bool);

        } else if (config.protocol == 6) {
            hexZigbeeAPI.setIsFirstFrame(bool);
        }
        return this;
    }
}
