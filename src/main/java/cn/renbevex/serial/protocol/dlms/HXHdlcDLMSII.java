package cn.renbevex.serial.protocol.dlms;

import cn.renbevex.serial.HexStringUtil;
import cn.renbevex.serial.model.HXFramePara;
import cn.renbevex.serial.model.TranXADRAssist;
import cn.renbevex.serial.protocol.iComm.AbsCommActionII;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * DLMS/COSEM 客户端, HDLC 帧(IEC 62056-46)经由传入的通道收发
 */
public class HXHdlcDLMSII {
    private static final int SNRM = 0x93, UA = 0x73, DISC = 0x53;
    private static final byte[] LLC_SEND = {(byte) 0xE6, (byte) 0xE6, 0x00};
    private static final String AARQ = "A109060760857405080101BE10040E01000000065F1F0400007E1FFFFF";

    private int sendSeq;
    private int recSeq;
    private HXFramePara linkPara;

    /**
     * 读属性, 返回属性值的 A-XDR 编码(以数据类型开头), 失败返回空数组并设置 ErrTxt
     */
    public byte[] read(HXFramePara para, AbsCommActionII commDevice) {
        if (!open(para, commDevice)) {
            return new byte[0];
        }
        String obis = para.OBISattri.substring(0, 18);
        String access = HexStringUtil.isEmpty(para.WriteData) ? "00" : para.WriteData;
        byte[] rsp = exchange(para, commDevice, HexStringUtil.hexToByte("C001C1" + obis + access));
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        while (rsp != null && rsp.length > 3 && rsp[0] == (byte) 0xC4) {
            if (rsp[1] == 0x01) {
                if (rsp[3] != 0) {
                    para.ErrTxt = "data access result " + (rsp[4] & 0xFF);
                    return new byte[0];
                }
                return Arrays.copyOfRange(rsp, 4, rsp.length);
            }
            // 分块传输: last-block, block-number(4), 00 raw-data, 长度, 数据
            if (rsp[1] != 0x02 || rsp[8] != 0) {
                para.ErrTxt = "data block result " + (rsp.length > 9 ? rsp[9] & 0xFF : -1);
                return new byte[0];
            }
            int[] len = lengthAt(rsp, 9);
            data.write(rsp, len[1], len[0]);
            if (rsp[3] != 0) {
                return data.toByteArray();
            }
            rsp = exchange(para, commDevice, HexStringUtil.hexToByte("C002C1"
                    + HexStringUtil.bytesToHexString(Arrays.copyOfRange(rsp, 4, 8))));
        }
        if (rsp != null) {
            para.ErrTxt = "unexpected reply " + HexStringUtil.bytesToHexString(rsp);
        }
        return new byte[0];
    }

    /**
     * 写属性 para.WriteData(A-XDR), actionResult 为结果代码, RecData 为应答
     */
    public boolean write(HXFramePara para, AbsCommActionII commDevice) {
        para.actionResult = "";
        if (!open(para, commDevice)) {
            return false;
        }
        byte[] rsp = exchange(para, commDevice, HexStringUtil.hexToByte("C101C1" + para.OBISattri.substring(0, 18)
                + "00" + para.WriteData));
        para.RecData = rsp;
        if (rsp == null || rsp.length < 4 || rsp[0] != (byte) 0xC5) {
            if (rsp != null) {
                para.ErrTxt = "unexpected reply " + HexStringUtil.bytesToHexString(rsp);
            }
            return false;
        }
        para.actionResult = String.format("%02X", rsp[3]);
        if (rsp[3] != 0) {
            para.ErrTxt = "data access result " + (rsp[3] & 0xFF);
        }
        return rsp[3] == 0;
    }

    /**
     * 执行方法 para.OBISattri(属性位为方法号), 参数为 para.WriteData;
     * 成功时返回 action-result 起的应答(00 [01 00 返回数据]), 否则返回空数组
     */
    public byte[] actionAndRead(HXFramePara para, AbsCommActionII commDevice) {
        if (!open(para, commDevice)) {
            return new byte[0];
        }
        String params = HexStringUtil.isEmpty(para.WriteData) ? "00" : "01" + para.WriteData;
        byte[] rsp = exchange(para, commDevice, HexStringUtil.hexToByte("C301C1" + para.OBISattri.substring(0, 18)
                + params));
        if (rsp == null || rsp.length < 4 || rsp[0] != (byte) 0xC7) {
            if (rsp != null) {
                para.ErrTxt = "unexpected reply " + HexStringUtil.bytesToHexString(rsp);
            }
            return new byte[0];
        }
        if (rsp[3] != 0) {
            para.ErrTxt = "action result " + (rsp[3] & 0xFF);
            return new byte[0];
        }
        return Arrays.copyOfRange(rsp, 3, rsp.length);
    }

    /**
     * 原样发送 processWriteData, 应答放入 recBytes 与 recStrData
     */
    public TranXADRAssist sendByte(HXFramePara para, AbsCommActionII commDevice, TranXADRAssist assist) {
        assist.aResult = commDevice.sendByt(HexStringUtil.hexToByte(assist.processWriteData));
        if (assist.aResult) {
            assist.recBytes = commDevice.receiveByt(para.sleepReceiveT, para.ByteWaitT);
            assist.recStrData = HexStringUtil.bytesToHexString(assist.recBytes);
            assist.aResult = assist.recBytes.length > 0;
        }
        if (!assist.aResult) {
            assist.errMsg = "no reply";
        }
        return assist;
    }

    public TranXADRAssist sendUpgrade(HXFramePara para, AbsCommActionII commDevice, TranXADRAssist assist) {
        return sendByte(para, commDevice, assist);
    }

    /**
     * 断开链路: DISC, 等待 UA 或 DM
     */
    public boolean discFrame(AbsCommActionII commDevice) {
        if (linkPara == null) {
            return false;
        }
        HXFramePara para = linkPara;
        linkPara = null;
        if (!commDevice.sendByt(frame(para, DISC, null, false))) {
            return false;
        }
        return receiveFrame(para, commDevice) != null;
    }

    private boolean open(HXFramePara para, AbsCommActionII commDevice) {
        para.ErrTxt = null;
        linkPara = para;
        if (para.firstFrame) {
            commDevice.sendByt(frame(para, SNRM, null, false));
            Frame ua = receiveFrame(para, commDevice);
            if (ua == null || ua.control != UA) {
                para.ErrTxt = para.ErrTxt == null ? "SNRM not answered with UA" : para.ErrTxt;
                return false;
            }
            sendSeq = 0;
            recSeq = 0;
        }
        if (para.authenticationFrame) {
            byte[] aarq = HexStringUtil.hexToByte("60" + String.format("%02X", AARQ.length() / 2) + AARQ);
            byte[] aare = exchange(para, commDevice, aarq);
            if (aare == null || aare.length < 2 || aare[0] != 0x61) {
                para.ErrTxt = para.ErrTxt == null ? "no AARE" : para.ErrTxt;
                return false;
            }
            int result = associationResult(aare);
            if (result != 0) {
                para.ErrTxt = "association rejected, result " + result;
                return false;
            }
        }
        return true;
    }

    /**
     * AARE 中 A2 (result) 的值
     */
    private static int associationResult(byte[] aare) {
        int pos = lengthAt(aare, 1)[1];
        while (pos + 1 < aare.length) {
            int tag = aare[pos] & 0xFF;
            int[] len = lengthAt(aare, pos + 1);
            if (tag == 0xA2) {
                return aare[len[1] + 2] & 0xFF;
            }
            pos = len[1] + len[0];
        }
        return -1;
    }

    /**
     * A-XDR/BER 长度: 返回 {长度, 内容起始位置}
     */
    private static int[] lengthAt(byte[] data, int pos) {
        int first = data[pos] & 0xFF;
        if (first < 0x80) {
            return new int[]{first, pos + 1};
        }
        int len = 0;
        for (int i = 1; i <= (first & 0x7F); i++) {
            len = (len << 8) | (data[pos + i] & 0xFF);
        }
        return new int[]{len, pos + 1 + (first & 0x7F)};
    }

    /**
     * 发送一个 APDU (按 MaxSendInfo_Value 分段), 返回服务端的 APDU; 失败返回 null
     */
    private byte[] exchange(HXFramePara para, AbsCommActionII commDevice, byte[] apdu) {
        byte[] info = new byte[apdu.length + 3];
        System.arraycopy(LLC_SEND, 0, info, 0, 3);
        System.arraycopy(apdu, 0, info, 3, apdu.length);
        int max = Math.max(para.MaxSendInfo_Value, 16);
        for (int pos = 0; pos < info.length; pos += max) {
            boolean more = pos + max < info.length;
            int control = (recSeq << 5) | 0x10 | (sendSeq << 1);
            sendSeq = (sendSeq + 1) % 8;
            commDevice.sendByt(frame(para, control, Arrays.copyOfRange(info, pos, Math.min(info.length, pos + max)),
                    more));
            if (more && receiveFrame(para, commDevice) == null) {
                return null;
            }
        }
        ByteArrayOutputStream rsp = new ByteArrayOutputStream();
        while (true) {
            Frame f = receiveFrame(para, commDevice);
            if (f == null) {
                return null;
            }
            if ((f.control & 0x01) != 0) {
                para.ErrTxt = String.format("unexpected frame %02X", f.control);
                return null;
            }
            recSeq = ((f.control >> 1) + 1) % 8;
            rsp.write(f.info, 0, f.info.length);
            if (!f.segmented) {
                break;
            }
            commDevice.sendByt(frame(para, (recSeq << 5) | 0x11, null, false));
        }
        byte[] all = rsp.toByteArray();
        if (all.length < 3) {
            para.ErrTxt = "empty reply";
            return null;
        }
        return Arrays.copyOfRange(all, 3, all.length);
    }

    private static final class Frame {
        int control;
        boolean segmented;
        byte[] info;
    }

    /**
     * 接收一帧, 校验 HCS/FCS; 失败返回 null 并设置 ErrTxt
     */
    private Frame receiveFrame(HXFramePara para, AbsCommActionII commDevice) {
        byte[] rec = commDevice.receiveByt(para.sleepReceiveT, para.ByteWaitT);
        if (rec == null || rec.length == 0) {
            para.ErrTxt = "no reply";
            return null;
        }
        int len = ((rec[1] & 0x07) << 8) | (rec[2] & 0xFF);
        if (rec.length < 9 || rec[0] != 0x7E || len + 2 != rec.length || rec[rec.length - 1] != 0x7E) {
            para.ErrTxt = "bad frame " + HexStringUtil.bytesToHexString(rec);
            return null;
        }
        int pos = 3;
        while ((rec[pos] & 0x01) == 0) {
            pos++;
        }
        pos++;
        while ((rec[pos] & 0x01) == 0) {
            pos++;
        }
        Frame f = new Frame();
        f.control = rec[pos + 1] & 0xFF;
        f.segmented = (rec[1] & 0x08) != 0;
        int hcsEnd = pos + 2;
        boolean ok = crc(rec, 1, hcsEnd) == ((rec[hcsEnd] & 0xFF) | (rec[hcsEnd + 1] & 0xFF) << 8);
        if (len + 1 > hcsEnd + 2) {
            ok = ok && crc(rec, 1, len - 1) == ((rec[len - 1] & 0xFF) | (rec[len] & 0xFF) << 8);
            f.info = Arrays.copyOfRange(rec, hcsEnd + 2, len - 1);
        } else {
            f.info = new byte[0];
        }
        if (!ok) {
            para.ErrTxt = "bad checksum " + HexStringUtil.bytesToHexString(rec);
            return null;
        }
        return f;
    }

    private static byte[] frame(HXFramePara para, int control, byte[] info, boolean segmented) {
        byte[] dest = para.DestAddr;
        int headerLen = 2 + dest.length + 1 + 1 + 2;
        int len = headerLen + (info == null ? 0 : info.length + 2);
        byte[] f = new byte[len + 2];
        f[0] = 0x7E;
        f[1] = (byte) (0xA0 | (segmented ? 0x08 : 0) | ((len >> 8) & 0x07));
        f[2] = (byte) len;
        System.arraycopy(dest, 0, f, 3, dest.length);
        f[3 + dest.length] = para.SourceAddr;
        f[4 + dest.length] = (byte) control;
        int hcs = crc(f, 1, headerLen - 1);
        f[headerLen - 1] = (byte) hcs;
        f[headerLen] = (byte) (hcs >> 8);
        if (info != null) {
            System.arraycopy(info, 0, f, headerLen + 1, info.length);
            int fcs = crc(f, 1, len - 1);
            f[len - 1] = (byte) fcs;
            f[len] = (byte) (fcs >> 8);
        }
        f[len + 1] = 0x7E;
        return f;
    }

    /**
     * CRC-16/X.25, 覆盖 data[from, to)
     */
    private static int crc(byte[] data, int from, int to) {
        int crc = 0xFFFF;
        for (int i = from; i < to; i++) {
            crc ^= data[i] & 0xFF;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
            }
        }
        return ~crc & 0xFFFF;
    }
}
