/*
 * Talks to meters over the 645 protocol on the inherited serial channel. Requests are
 * TranXADRAssist objects; for addressed reads and writes the first meter number in c645Bean is
 * turned into a reversed byte address before commServer is called, and reads decode the reply
 * bytes into a decimal string in c645Bean.value according to IdFormat. The list form of action
 * opens the port, runs each item in order and reports it to the listener with its index, closing
 * only when config.autoSerialPort is set. execute is a generic single call that routes by
 * actionType and does not build the address.
 */
package cn.renbevex.serial.api;

import android.text.TextUtils;

import cn.renbevex.serial.HexStringUtil;
import cn.renbevex.serial.IHexListener;
import cn.renbevex.serial.ParaConfig;
import cn.renbevex.serial.model.TranXADRAssist;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

/**
 * 645协议实现.<br>
 * API调用顺序:<br>
 * 初始化{@linkplain #getInstance(ParaConfig)}->成功->业务处理->关闭通道{@linkplain #closeSerial()}</br>
 */

public class Hex645Api extends IBaseApiII {

    /**
     * Holds the object most recently built by getInstance; each call replaces it.
     */
    private static Hex645Api instance;
    private static final String TAG = Hex645Api.class.getSimpleName();

    /**
     * 获取实例(每次调用都会新建实例)
     *
     * @param con 配置参数对象 {@code ParaConfig}
     * @return {@code Hex645Api}
     */
    public static Hex645Api getInstance(ParaConfig con) {
        synchronized (Hex645Api.class) {
            instance = new Hex645Api(con);
            return instance;
        }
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
     * 构造方法
     *
     * @param con 配置参数对象 {@code ParaConfig}
     */
    public Hex645Api(ParaConfig con) {
        config = con;
    }

    /**
     * 执行值回调, 值回调结果在{@linkplain cn.renbevex.serial.IHexListener#onSuccess(TranXADRAssist, int)}
     *
     * @param assist {@code TranXADRAssist}
     */
    @Override
    public void action(TranXADRAssist assist) {
        // Wrapped in a one-item list so single and batch requests share one path.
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

        // The port is opened here whether or not autoSerialPort is set, but closed at the end only
        // when it is; the list is walked in place and not modified.
        if (openSerial()) {
            int pos = 0;
            for (TranXADRAssist tranXADRAssist : assistList) {
                // A missing c645Bean aborts the whole batch with an exception; items before it
                // have already been sent and reported.
                if (tranXADRAssist.c645Bean == null) {
                    throw new InvalidParameterException("645 config is null");
                }

                // Type 1 reads and type 2 writes by meter address; other types are skipped without
                // a callback, but pos still advances, so it equals the item's index in the list.
                switch (tranXADRAssist.actionType) {
                    case 1:
                        tranXADRAssist = readByHX654id(tranXADRAssist);
                        listener.onSuccess(tranXADRAssist, pos);
                        break;
                    case 2:
                        tranXADRAssist = writeBy654id(tranXADRAssist);
                        listener.onSuccess(tranXADRAssist, pos);
                        break;
                    default:
                        break;
                }
                pos++;
            }

            if (config.autoSerialPort) {
                closeSerial();
            }
        }
    }

    /**
     * 执行
     *
     * @param assist 传输对象 {@code TranXADRAssist}
     * @return {@code TranXADRAssist}
     */
    public synchronized TranXADRAssist execute(TranXADRAssist assist) {
        // Routes straight to commServer without setting c645Bean.address, so the assist is sent as
        // given; types 1, 2, and 3 or 6 map to read, write and action, others fail with "No Action
        // Error".
        if (config.autoSerialPort && !openSerial()) {
            assist.errMsg = "not open serial";
            assist.aResult = false;
            return assist;
        }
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
        if (config.autoSerialPort) {
            closeSerial();
        }
        return assist;
    }

    /**
     * <p> 读取645地址
     *
     * @param assist 传输对象 {@code TranXADRAssist}
     * @return {@code TranXADRAssist}
     */
    public TranXADRAssist readByHX654id(TranXADRAssist assist) {
        System.out.println(TAG + "Read 645Byid Start  ...");
        String idRtn = "";
        // Both checks throw before any device traffic; only the first entry of meterNumberList is
        // used.
        if (assist.c645Bean == null || assist.c645Bean.meterNumberList.size() == 0) {
            throw new InvalidParameterException("645通讯，c645Bean.meterNumberList 表号不能为空");
        }
        if (assist.c645Bean.IdFormat.length() == 0) {
            throw new InvalidParameterException("645Bean.IdFormat 数据格式不能为空");
        }

        String meterId = assist.c645Bean.meterNumberList.get(0);
        System.out.println(TAG + "Read  Value||" + assist.c645Bean.meterNumberList.get(0) + "--" + meterId);
        // The meter number goes through HexStringUtil.padLeft with width 12 and fill '0', then
        // hexToByte and reverse, and the result is the address commServer.read uses.
        meterId = HexStringUtil.padLeft(meterId, 12, '0');
        byte[] addressBytes = HexStringUtil.hexToByte(meterId);
        assist.c645Bean.address = HexStringUtil.reverse(addressBytes);//将地址顺序翻转进行下位机传值
        assist = commServer.read(framePara, iComm, assist);
        // c645Bean.value stays "" when the read fails, the reply has no data or too few value bytes
        // for IdFormat, or IdFormat matches none of the cases below.
        if (assist.aResult && assist.recBytes.length > 0) {//如果通讯成功
            byte[] ReadValue = assist.recBytes;
            String IdData = "";
            // A reply of 5 bytes or fewer is treated as carrying no value.
            if (ReadValue.length <= 5) {//无数据时
                System.out.println("NO DATA");
                idRtn = "";
            } else {//有数据时 拼数据
                // Value bytes start at index 8 and are read from the highest index down, each
                // printed as two hex digits, then a '.' is inserted after the integer digits; for
                // "NNNN.NN", bytes 8 to 10 holding 0x56, 0x34, 0x12 give "123456" and then
                // "1234.56", and "NNN.NNN" on the same bytes gives "123.456".
                switch (assist.c645Bean.IdFormat) {
                    case "NNNN.NN": {
                        IdData = ReadValue.length < 11 ? "" : String.format("%02X%02X%02X", ReadValue[10] & 0xFF, ReadValue[9] & 0xFF, ReadValue[8] & 0xFF);
                        if (!TextUtils.isEmpty(IdData)) {
                            StringBuilder sb = new StringBuilder(IdData);//构造一个StringBuilder对象
                            sb.insert(4, ".");//在指定位置插入小数点
                            IdData = sb.toString();
                            idRtn = IdData;
                        }
                    }
                    break;
                    case "NNN.NNN": {
                        IdData = ReadValue.length < 11 ? "" : String.format("%02X%02X%02X", ReadValue[10] & 0xFF, ReadValue[9] & 0xFF, ReadValue[8] & 0xFF);
                        if (!TextUtils.isEmpty(IdData)) {
                            StringBuilder sb = new StringBuilder(IdData);//构造一个StringBuilder对象
                            sb.insert(3, ".");//在指定位置插入小数点
                            IdData = sb.toString();
                            idRtn = IdData;
                        }
                    }
                    break;
                    // This format uses four bytes, 8 to 11: 0x78, 0x56, 0x34, 0x12 give "12345678"
                    // and then "123456.78".
                    case "NNNNNN.NN": {
                        IdData = ReadValue.length < 12 ? "" : String.format("%02X%02X%02X%02X", ReadValue[11] & 0xFF, ReadValue[10] & 0xFF, ReadValue[9] & 0xFF, ReadValue[8] & 0xFF);
                        if (!TextUtils.isEmpty(IdData)) {
                            StringBuilder sb = new StringBuilder(IdData);//构造一个StringBuilder对象
                            sb.insert(6, ".");//在指定位置插入小数点
                            IdData = sb.toString();
                            idRtn = IdData;
                        }
                    }
                    break;
                    default:
                        break;
                }
            }
        }
        // Overwritten on every call, so a value left on the same bean by an earlier read does not
        // survive a failed one.
        assist.c645Bean.value = idRtn;

        System.out.println(TAG + "645id  finished");
        return assist;
    }

    /**
     * <p> 写入645地址
     *
     * @param assist 传输对象 {@code TranXADRAssist}
     * @return {@code TranXADRAssist}
     */
    public TranXADRAssist writeBy654id(TranXADRAssist assist) {
        System.out.println(TAG + "write 645Byid Start  ...");
        // Unlike the read, nothing is checked here: c645Bean and a first meter number must be
        // present or this access throws.
        String meterId = assist.c645Bean.meterNumberList.get(0);
        System.out.println(TAG + "write  Value||" + assist.c645Bean.meterNumberList.get(0) + "--" + meterId);
        meterId = HexStringUtil.padLeft(meterId, 12, '0');
        // Address built the same way as in readByHX654id before commServer.write is called.
        byte[] addressBytes = HexStringUtil.hexToByte(meterId);
        assist.c645Bean.address = HexStringUtil.reverse(addressBytes);//将地址顺序翻转进行下位机传值
        assist = commServer.write(framePara, iComm, assist);
        System.out.println(TAG + "645id  finished");
        return assist;
    }

}
