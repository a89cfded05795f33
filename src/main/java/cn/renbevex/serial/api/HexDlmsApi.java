/*
 * Drives DLMS requests over the inherited serial channel, where each TranXADRAssist names an OBIS
 * attribute, an action type and write data. execute, executeBlock and the queued action copy
 * writeData into processWriteData and originalWriteData, and a start/end time pair is replaced by
 * a range selector built by writeTimeData; execute, actionSync and the queue also set
 * framePara.WriteData. Single calls go through execute, executeBlock, read, write or actionSync;
 * the queued action walks a list, retries failed items after reopening the port and reports
 * results to the listener. framePara's first-frame and authentication flags are cleared after a
 * successful exchange and reset from config after a failure.
 */
package cn.renbevex.serial.api;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import cn.renbevex.serial.HexStringUtil;
import cn.renbevex.serial.IHexListener;
import cn.renbevex.serial.ParaConfig;
import cn.renbevex.serial.model.TranXADRAssist;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * DLMS协议实现.<br>
 * API调用顺序:<br>
 * 初始化{@linkplain #getInstance(ParaConfig)}->成功->业务处理->关闭通道{@linkplain #closeSerial()}</br>
 */
public final class HexDlmsApi extends IBaseApiII {

    /**
     * Holds the object most recently built by getInstance; each call replaces it.
     */
    private static HexDlmsApi instance;
    private static final Object lock = new Object();
    private static final String TAG = HexDlmsApi.class.getSimpleName();

    /**
     * 获取实例(每次调用都会新建实例)
     *
     * @param con 配置参数对象 {@code ParaConfig}
     * @return {@code HexDlmsApi}
     */
    public static HexDlmsApi getInstance(ParaConfig con) {
        synchronized (HexDlmsApi.class) {
            instance = new HexDlmsApi(con);
            return instance;
        }
    }

    /**
     * 构造方法
     *
     * @param con 配置参数对象 {@code ParaConfig}
     */
    public HexDlmsApi(ParaConfig con) {
        config = con;
    }

    /**
     * 设置是否是马头表.
     *
     * @param isExternal true 马头表,false 内置表
     */
    public void setExternalDevice(boolean isExternal) {
        // Changes the ParaConfig passed to the constructor, so the setting is seen by every holder
        // of that object.
        this.config.isExternalDevice = isExternal;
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
        // framePara.WriteData is overwritten here so it matches this request rather than whatever
        // the previous one left.
        assist.processWriteData = assist.writeData;
        assist.originalWriteData = assist.writeData;
        framePara.WriteData = assist.writeData;
        // Types 1 and 2 read and write, 3 and 6 both run an action; anything else fails without
        // device traffic, and the port is still closed below.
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
     * 执行块读取
     *
     * @param assist 传输对象 {@code TranXADRAssist}
     * @return {@code List<TranXADRAssist>}
     */
    public synchronized List<TranXADRAssist> executeBlock(TranXADRAssist assist) {
        List<TranXADRAssist> assistList = new ArrayList<>();
        // The result is always a list. On an open failure or an action type other than 4 it holds
        // only the input assist, carrying the error.
        if (config.autoSerialPort && !openSerial()) {
            assist.errMsg = "not open serial";
            assist.aResult = false;
            assistList.add(assist);
            return assistList;
        }
        assist.processWriteData = assist.writeData;
        assist.originalWriteData = assist.writeData;
        // When both times are given, the range selector from writeTimeData replaces
        // processWriteData, while originalWriteData keeps the raw writeData.
        if (!TextUtils.isEmpty(assist.startTime) && !TextUtils.isEmpty(assist.endTime)) {
            assist.processWriteData = HexDlmsApi.writeTimeData(assist.startTime, assist.endTime);
        }
        // Only type 4 is a block read; the list commServer.readBlock returns replaces the one
        // built here.
        switch (assist.actionType) {
            case 4:
                assistList = commServer.readBlock(framePara, iComm, assist);
                break;
            default:
                assist.errMsg = "No Action Error";
                assist.aResult = false;
                assistList.add(assist);
                break;
        }
        if (config.autoSerialPort) {
            closeSerial();
        }
        return assistList;
    }

    /**
     * 写入操作
     *
     * @param assist 传输对象 {@code TranXADRAssist}
     * @return {@code TranXADRAssist}
     */
    @Override
    public TranXADRAssist write(TranXADRAssist assist) {
        // This path copies nothing from writeData into processWriteData or framePara.WriteData;
        // the assist and frame are sent as they are.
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
     * 读取操作
     *
     * @param assist 传输对象 {@code TranXADRAssist}
     * @return {@code TranXADRAssist}
     */
    @Override
    public TranXADRAssist read(TranXADRAssist assist) {
        // With autoSerialPort the port is opened and closed around the read; otherwise isCanNext()
        // must report an open port.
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
     * 同步执行动作
     */
    @Override
    protected TranXADRAssist actionSync(TranXADRAssist assist) {
        // framePara.WriteData is set from writeData just before commServer.action in both
        // branches, and only once the port is known to be usable.
        if (config.autoSerialPort) {
            if (openSerial()) {
                framePara.WriteData = assist.writeData;
                assist = commServer.action(framePara, iComm, assist);
                closeSerial();
            } else {
                assist.errMsg = "not open serial";
                assist.aResult = false;
            }
        } else {
            if (isCanNext()) {
                framePara.WriteData = assist.writeData;
                assist = commServer.action(framePara, iComm, assist);
            } else {
                assist.errMsg = "not open serial";
                assist.aResult = false;
            }
        }
        return assist;
    }

    /**
     * 执行值回调, 值回调结果在{@linkplain cn.renbevex.serial.IHexListener#onSuccess(TranXADRAssist, int)}
     *
     * @param assist {@code TranXADRAssist}
     */
    @Override
    public void action(TranXADRAssist assist) {
        // Wrapped in a new ArrayList because the list overload removes items as it goes.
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
        // With autoSerialPort the port is opened here, otherwise it must already be open; if not,
        // only a log line is written, the listener gets no call and the list is untouched.
        if (config.autoSerialPort) {
            if (!openSerial()) {
                Log.e(TAG, "open serial failed");
                return;
            }
        } else {
            if (!isCanNext()) {
                Log.e(TAG, "please open serial first");
                return;
            }
        }
        int pos = 0;
        // Attempts left for the current head item; reset to config.retryCount whenever an item
        // leaves the queue.
        int retryCount = config.retryCount;
        // Cleared at the start so a stop from an earlier run does not end this one; the
        // block-write branches below set it to end the loop.
        isTermination = false;
        while (assistList.size() > 0 && !isTermination) {
            Log.v(TAG, "isTermination=" + isTermination + "||commServer=" + commServer + "||framePara=" + framePara + "||iComm=" + iComm);
            // Each pass works on a fresh clone of the head, so a retry starts again from the
            // queued item rather than from the previous attempt's result.
            TranXADRAssist assist = assistList.get(0).clone();
            assist.processWriteData = assist.writeData;
            assist.originalWriteData = assist.writeData;

            if (!TextUtils.isEmpty(assist.startTime) && !TextUtils.isEmpty(assist.endTime)) {
                assist.processWriteData = HexDlmsApi.writeTimeData(assist.startTime, assist.endTime);
            }
            // An item without obis is dropped unsent and gets no onSuccess; the listener hears
            // onFailure only when it was the last in the queue, and this path skips the 100 ms
            // pause.
            if (HexStringUtil.isEmpty(assist.obis)) {
                System.out.println("dlms obis is null");
                assistList.remove(0);
                pos++;
                if (assistList.size() == 0) {
                    listener.onFailure("dlms obis is null");
                }
                continue;
            }
            // The OBIS attribute and the possibly rewritten write data go into framePara for this
            // request.
            framePara.OBISattri = assist.obis;
            framePara.WriteData = assist.processWriteData;
            switch (assist.actionType) {
                case 1:
                    assist = commServer.read(framePara, iComm, assist);
                    break;
                case 2:
                    // 这些类型按块整体下发
                    if (assist.dataType == 700
                            || assist.dataType == 900
                            || assist.dataType == 1) {
                        // writeBlock receives the whole remaining list, not just this item, and
                        // the loop ends after it, so queued items are not also sent one by one.
                        assist = commServer.writeBlock(framePara, iComm, assistList);
                        isTermination = true;
                        //下发结束
                        break;
                    } else if (assist.dataType == 600
                            || assist.dataType == 601
                            || assist.dataType == 602) {
                        // Again the remaining list goes to writeBlock; on success with autoNext
                        // set, a follow-up write of data type 25 is sent with the flags cleared,
                        // either to obisTwo or to the obis with the part after the last '#'
                        // replaced, so "a#b#2" becomes "a#b#10" and an obis with no '#' becomes
                        // just "10".
                        assist = commServer.writeBlock(framePara, iComm, assistList);
                        if (assist.aResult && assist.autoNext) {
                            framePara.firstFrame = false;
                            framePara.authenticationFrame = false;
                            assist.dataType = 25;
                            if (TextUtils.isEmpty(assist.obisTwo)) {
                                // 将最后一个'#'之后的属性号替换为10
                                int index = assist.obis.lastIndexOf("#");
                                assist.obis = assist.obis.substring(0, index + 1) + "10";
                            } else {
                                assist.obis = assist.obisTwo;
                            }
                            assist = commServer.write(framePara, iComm, assist);
                        }
                        isTermination = true;
                        break;
                    }
                    // Any other data type is a plain single write.
                    assist = commServer.write(framePara, iComm, assist);
                    break;
                case 3:
                case 6:
                    assist = commServer.action(framePara, iComm, assist);
                    break;
                case 4:
                    // Block reads report their whole list through onSuccess(list); the single-item
                    // callback further down is skipped for type 4.
                    List<TranXADRAssist> list = commServer.readBlock(framePara, iComm, assist);
                    listener.onSuccess(list);
                    break;
                default:
                    // Unknown types send nothing; the clone is then judged by the aResult it
                    // already carried.
                    System.out.println("action type is null");
                    break;
            }
            if (assist.aResult) {
                framePara.firstFrame = false;
                framePara.authenticationFrame = false;
            } else if (!isTermination) {//已终止时不再进行重试
                // On a failure, unless the loop is ending, the port is closed, the flags are reset
                // from config and the port reopened before the item is tried again.
                super.closeSerial();
                //恢复应用层数据
                framePara.firstFrame = config.firstFrame;
                framePara.authenticationFrame = config.authenticationFrame;
                super.openSerial();
                // Each failure costs one try: with config.retryCount 3 an item that keeps failing
                // goes 2, 1, 0 and is reported and removed after three tries; with 0 one failure
                // brings it to -1 and it leaves after a single try.
                retryCount--;
            }
            // The head item leaves the queue only on success or once its retries are exhausted. Until
            // then the loop resends it; the next item gets config.retryCount tries again.
            if (assist.aResult || retryCount < 1) {
                if (assist.actionType != 4) {
                    // Items are reported through onSuccess whether or not they succeeded, so
                    // listeners must check aResult.
                    listener.onSuccess(assist, pos);
                }
                assistList.remove(0);
                pos++;
                retryCount = config.retryCount;
            }
            // Fixed 100 ms pause after each pass, including before a retry of the same item.
            SystemClock.sleep(100);
        }
        if (config.autoSerialPort) {
            closeSerial();
        }
    }

    /**
     * 按起止时间生成按范围读取的选择参数数据
     *
     * @param startTime 开始时间
     * @param endTime   结束时间
     * @return 编码后的数据
     */
    public static String writeTimeData(String startTime, String endTime) {
        // Separators are stripped and the digits right-padded with '0' to the 14 characters of
        // yyyyMMddHHmmss, so a bare date becomes midnight and a time without seconds gets 00;
        // characters past 14 are ignored, and any non-digit left makes Integer.parseInt throw
        // NumberFormatException.
        startTime = startTime.replace("-", "").replace(" ", "").replace(":", "");
        endTime = endTime.replace("-", "").replace(" ", "").replace(":", "");

        for (int i = startTime.length(); i < "yyyyMMddHHmmss".length(); i++) {
            startTime += "0";
        }
        for (int i = endTime.length(); i < "yyyyMMddHHmmss".length(); i++) {
            endTime += "0";
        }
        String startYear = startTime.substring(0, 4);
        String startMonth = startTime.substring(4, 6);
        String startDay = startTime.substring(6, 8);
        String startHour = startTime.substring(8, 10);
        String startMin = startTime.substring(10, 12);
        String startSecond = startTime.substring(12, 14);

        String endYear = endTime.substring(0, 4);
        String endMonth = endTime.substring(4, 6);
        String endDay = endTime.substring(6, 8);
        String endHour = endTime.substring(8, 10);
        String endMin = endTime.substring(10, 12);
        String endSecond = endTime.substring(12, 14);

        //开始
        if (startDay.equals("00")) {
            // A start day of 00 becomes the month's first day, as getActualMinimum gives 1 in the
            // Gregorian calendar.
            Calendar cld = Calendar.getInstance();
            cld.set(Calendar.YEAR, Integer.parseInt(startYear));
            cld.set(Calendar.MONTH, Integer.parseInt(startMonth));
            startDay = String.valueOf(cld.getActualMinimum(Calendar.DAY_OF_MONTH));
        }

        //结束
        if (endDay.equals("00")) {
            // An end day of 00 becomes the month's last day, so month 04 gives 30 and month 02
            // gives 28 or 29 depending on the year.
            Calendar cld = Calendar.getInstance();
            cld.set(Calendar.YEAR, Integer.parseInt(endYear));
            // Calendar的月份从0开始; 先置为1日, 避免当前日期超出目标月天数时滚动到下个月
            cld.set(Calendar.DAY_OF_MONTH, 1);
            cld.set(Calendar.MONTH, Integer.parseInt(endMonth) - 1);
            endDay = String.valueOf(cld.getActualMaximum(Calendar.DAY_OF_MONTH));
        }

        // Appended after each date-time's seconds: the "090C" tag announces 12 bytes, year (2)
        // plus month, day, week, hour, minute and second (1 each) fill 8, and these 4 bytes make
        // up the rest.
        String max = "FF8000FF";
        StringBuilder writeData = new StringBuilder();
        writeData.append("01010204");//结构体 共4项
        writeData.append("0204");//结构体 共4项
        writeData.append("120008");//Normal Sort Object     long-unsigned(0008)
        writeData.append("09060000010000FF");// Normal Sort Object Logical Name  octet-string(0000010000FF)
        writeData.append("0F02");// char Normal Sort Object Attribute Index
        writeData.append("120000"); // long-unsigned Normal Sort Object Data Index

        writeData.append("090C");//  date-time Restricted Object data Lower Value 从参数1读出
        // Each field is written as fixed-width uppercase hex of its decimal value, so month 12
        // becomes "0C" and hour 23 becomes "17"; the year takes four hex digits.
        writeData.append(String.format("%04X", Integer.parseInt(startYear) & 0xFFFF));//2  unsigned LowerValue date-time Year
        writeData.append(String.format("%02X", Integer.parseInt(startMonth) & 0xFF));//1  unsigned  LowerValue date-time Month
        writeData.append(String.format("%02X", Integer.parseInt(startDay) & 0xFF));// unsigned  LowerValue date-time Day
        writeData.append("FF");//1   LowerValue date-time Week
        writeData.append(String.format("%02X", Integer.parseInt(startHour) & 0xFF));//1   LowerValue date-time  Hour
        writeData.append(String.format("%02X", Integer.parseInt(startMin) & 0xFF));//1   LowerValue  date-time Minute
        writeData.append(String.format("%02X", Integer.parseInt(startSecond) & 0xFF));//1   LowerValue  date-time Second
        writeData.append(max);

        writeData.append("090C");//  date-time Restricted Object data Upper Upper Value  从参数2读出
        writeData.append(String.format("%04X", Integer.parseInt(endYear) & 0xFFFF));//2   Upper Value  date-time  YYYY
        writeData.append(String.format("%02X", Integer.parseInt(endMonth) & 0xFF));//1  unsigned  Upper Value  date-time mm
        writeData.append(String.format("%02X", Integer.parseInt(endDay) & 0xFF));//1  unsigned  Upper Value date-time dd
        writeData.append("FF");//1   Upper Value date-time  week
        // 结束时分秒为0时分别取23/59/59
        int nTemp = Integer.parseInt(endHour);
        if (nTemp <= 0) {
            nTemp = 23;
        }
        writeData.append(String.format("%02X", nTemp));//1   Upper Value date-time  hh
        nTemp = Integer.parseInt(endMin);
        if (nTemp <= 0) {
            nTemp = 59;
        }
        writeData.append(String.format("%02X", nTemp));//1   Upper Value date-time mm
        nTemp = Integer.parseInt(endSecond);
        if (nTemp <= 0) {
            nTemp = 59;
        }
        writeData.append(String.format("%02X", nTemp));//1   Upper Value  date-time ss
        writeData.append(max);

        writeData.append("0100");//"Only those  elements of the buffer" which match  the selected range are part of the resulting buffer (values  are  written according to order of definition of capture objects)
        return writeData.toString();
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

}
