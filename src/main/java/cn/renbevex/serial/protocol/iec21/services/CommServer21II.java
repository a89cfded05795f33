/*
 * Reads, writes and executes meter values over the IEC 62056-21 text protocol. Each public
 * operation first calls open. When para.firstFrame is set, open signs on: it sends the request,
 * uses the baud character from the identification reply in the option select, may switch baud, and
 * may send the password. command wraps a command in SOH, STX, data, ETX and BCC, then returns the
 * raw reply. message validates data replies, while acknowledged counts a lone ACK as success.
 */
package cn.renbevex.serial.protocol.iec21.services;

import android.os.SystemClock;

import cn.renbevex.serial.HexStringUtil;
import cn.renbevex.serial.model.HXFramePara;
import cn.renbevex.serial.model.TranXADRAssist;
import cn.renbevex.serial.protocol.iComm.AbsCommActionII;
import cn.renbevex.serial.protocol.iComm.AbsCommServerII;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * IEC 62056-21 模式C (isEMode 时切换波特率) 的读、写、执行
 */
public class CommServer21II extends AbsCommServerII {
    private static final byte SOH = 0x01, STX = 0x02, ETX = 0x03, ACK = 0x06;
    /**
     * The baud character '0' to '6' indexes this table, so '5' means 9600.
     */
    private static final int[] BAUD_RATES = {300, 600, 1200, 2400, 4800, 9600, 19200};

    @Override
    public TranXADRAssist read(HXFramePara para, AbsCommActionII commDevice, TranXADRAssist assist) {
        if (!open(para, commDevice, assist)) {
            return assist;
        }
        byte[] rsp = command(para, commDevice, "R1", assist.obis + "()");
        String text = message(rsp, assist);
        if (text == null) {
            return assist;
        }
        assist.structList = new ArrayList<>();
        // The text between the first '(' and the last ')' is split on ")(".
        // "1.8.0(001234.5*kWh)(12)" gives "001234.5*kWh" and "12", and the -1 limit keeps empty
        // items.
        for (String item : text.substring(text.indexOf('(') + 1, text.lastIndexOf(')')).split("\\)\\(", -1)) {
            TranXADRAssist.StructBean bean = new TranXADRAssist.StructBean();
            int star = item.indexOf('*');
            // Text before '*' is the value and text after it is the unit, such as "001234.5" and
            // "kWh".
            bean.value = star < 0 ? item : item.substring(0, star);
            bean.unit = star < 0 ? "" : item.substring(star + 1);
            assist.structList.add(bean);
        }
        assist.value = assist.structList.get(0).value;
        assist.unit = assist.structList.get(0).unit;
        assist.aResult = true;
        return assist;
    }

    @Override
    public TranXADRAssist write(HXFramePara para, AbsCommActionII commDevice, TranXADRAssist assist) {
        if (!open(para, commDevice, assist)) {
            return assist;
        }
        List<String> values = new ArrayList<>();
        if (assist.structList != null) {
            for (TranXADRAssist.StructBean bean : assist.structList) {
                values.add(bean.value);
            }
        }
        if (values.isEmpty()) {
            values.add(assist.writeData);
        }
        // Values a and b with obis "C.1.0" send "C.1.0(a)(b)".
        byte[] rsp = command(para, commDevice, "W1", assist.obis + "(" + String.join(")(", values) + ")");
        return acknowledged(rsp, assist);
    }

    @Override
    public TranXADRAssist action(HXFramePara para, AbsCommActionII commDevice, TranXADRAssist assist) {
        if (!open(para, commDevice, assist)) {
            return assist;
        }
        byte[] rsp = command(para, commDevice, "E2", assist.obis + "(" + assist.writeData + ")");
        // A reply longer than one byte is a data message and succeeds if it passes message's
        // checks. A single byte is judged as ACK or not.
        if (rsp.length > 1) {
            String text = message(rsp, assist);
            assist.aResult = text != null;
            return assist;
        }
        return acknowledged(rsp, assist);
    }

    @Override
    public boolean discFrame(HXFramePara para, AbsCommActionII commDevice) {
        // Only whether the break message was sent is returned; no reply is awaited.
        return commDevice.sendByt(withBcc(new byte[]{SOH, 'B', '0', ETX}));
    }

    /**
     * 首帧: 请求 /?表号!, 标识, 选择 ACK 0 Z 1 (编程模式), 有密码时 P1
     */
    private boolean open(HXFramePara para, AbsCommActionII commDevice, TranXADRAssist assist) {
        // Returning true with aResult still false tells the caller to go on.
        assist.aResult = false;
        if (!para.firstFrame) {
            return true;
        }
        commDevice.sendByt(("/?" + para.strMeterNo + "!\r\n").getBytes(StandardCharsets.US_ASCII));
        byte[] ident = commDevice.receiveByt(para.sleepReceiveT, para.ByteWaitT);
        // The reply must start with '/' and be at least 6 bytes long; byte 4 is the baud
        // character.
        if (ident.length < 6 || ident[0] != '/') {
            assist.errMsg = "no identification";
            return false;
        }
        byte baud = ident[4];
        commDevice.sendByt(new byte[]{ACK, '0', baud, '1', '\r', '\n'});
        // The baud switches only in E mode and for a character from '0' to '6'. The sleep gives
        // the port time to change before the next read.
        if (para.isEMode && baud >= '0' && baud <= '6') {
            commDevice.setBaudRate(BAUD_RATES[baud - '0']);
            SystemClock.sleep(para.sleepChangeBaudRate);
        }
        // After the option select the meter must send a message that passes message's checks.
        if (message(commDevice.receiveByt(para.sleepReceiveT, para.ByteWaitT), assist) == null) {
            return false;
        }
        if (para.authenticationFrame && !HexStringUtil.isEmpty(para.Pwd)) {
            byte[] rsp = command(para, commDevice, "P1", "(" + para.Pwd + ")");
            if (!acknowledged(rsp, assist).aResult) {
                assist.errMsg = "password refused";
                return false;
            }
            // Cleared again so that the calling operation starts from failure.
            assist.aResult = false;
        }
        return true;
    }

    private byte[] command(HXFramePara para, AbsCommActionII commDevice, String cmd, String data) {
        byte[] body = (cmd + (char) STX + data + (char) ETX).getBytes(StandardCharsets.US_ASCII);
        byte[] msg = new byte[body.length + 1];
        msg[0] = SOH;
        System.arraycopy(body, 0, msg, 1, body.length);
        commDevice.sendByt(withBcc(msg));
        return commDevice.receiveByt(para.sleepReceiveT, para.ByteWaitT);
    }

    private static TranXADRAssist acknowledged(byte[] rsp, TranXADRAssist assist) {
        assist.recBytes = rsp;
        // Success only when the reply is exactly one ACK byte.
        assist.aResult = rsp.length == 1 && rsp[0] == ACK;
        if (!assist.aResult) {
            assist.errMsg = rsp.length == 0 ? "no reply" : "refused " + HexStringUtil.bytesToHexString(rsp);
        }
        return assist;
    }

    /**
     * 数据报文 STX ... ETX BCC (或 SOH 开头) 的正文; 出错返回 null 并设置 errMsg
     */
    private static String message(byte[] rsp, TranXADRAssist assist) {
        assist.recBytes = rsp;
        assist.recStrData = HexStringUtil.bytesToHexString(rsp);
        // The message must start with STX or SOH, have ETX second to last and BCC last.
        if (rsp.length < 3 || (rsp[0] != STX && rsp[0] != SOH) || rsp[rsp.length - 2] != ETX) {
            assist.errMsg = rsp.length == 0 ? "no reply" : "bad message " + assist.recStrData;
            return null;
        }
        if (bcc(rsp) != rsp[rsp.length - 1]) {
            assist.errMsg = "BCC error";
            return null;
        }
        // The text leaves out the first byte, ETX and BCC.
        String text = new String(rsp, 1, rsp.length - 3, StandardCharsets.US_ASCII);
        if (text.contains("(ERROR)")) {
            assist.errMsg = text;
            return null;
        }
        return text;
    }

    /**
     * BCC: SOH/STX 之后到 ETX (含) 的异或
     */
    private static byte bcc(byte[] msg) {
        byte bcc = 0;
        // XORs from index 1 up to the byte before the last, so ETX is included and the BCC slot is
        // not.
        for (int i = 1; i < msg.length - 1; i++) {
            bcc ^= msg[i];
        }
        return bcc;
    }

    private static byte[] withBcc(byte[] msg) {
        byte[] out = new byte[msg.length + 1];
        System.arraycopy(msg, 0, out, 0, msg.length);
        // The last slot is still 0 here, and bcc stops before it.
        out[msg.length] = bcc(out);
        return out;
    }
}
