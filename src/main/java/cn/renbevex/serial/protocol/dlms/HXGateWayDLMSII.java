/*
 * Reuses the HDLC client's association, ciphering and GET/SET/ACTION logic but replaces the
 * transport. connect does nothing, and exchange wraps each APDU in a gateway header in place of
 * HDLC frames, so sendSeq and recSeq are never touched. Releasing the association sends RLRQ along
 * the same path.
 */
package cn.renbevex.serial.protocol.dlms;

import cn.renbevex.serial.HexStringUtil;
import cn.renbevex.serial.model.HXFramePara;
import cn.renbevex.serial.protocol.iComm.AbsCommActionII;

import java.util.Arrays;

/**
 * 经网关的 DLMS 客户端: APDU 放在 IEC 62056-47 包头 (版本, 源 wPort, 目的 wPort, 长度) 中,
 * 作为网关请求 (E6, 网络号, 物理设备地址 = DestAddr) 发送, 读取 E7 应答
 */
public class HXGateWayDLMSII extends HXHdlcDLMSII {

    @Override
    protected boolean connect(HXFramePara para, AbsCommActionII commDevice) {
        return true;
    }

    @Override
    protected byte[] exchange(HXFramePara para, AbsCommActionII commDevice, byte[] apdu) {
        String payload = "E600" + String.format("%02X", para.DestAddr.length)
                + HexStringUtil.bytesToHexString(para.DestAddr) + HexStringUtil.bytesToHexString(apdu);
        // Example: SourceAddr 0x03 gives source wPort 1. With a 4-byte DestAddr and the 2-byte
        // RLRQ, the payload is E6 00 04, then the address, then 62 00, so the length field is
        // 0009.
        commDevice.sendByt(HexStringUtil.hexToByte(String.format("0001%04X0001%04X", para.SourceAddr >> 1,
                payload.length() / 2) + payload));
        byte[] rec = commDevice.receiveByt(para.sleepReceiveT, para.ByteWaitT);
        // The reply is checked as an 8-byte wrapper header, E7 at byte 8 and the address length at
        // byte 10; the APDU starts right after the address.
        if (rec.length < 11 || rec[8] != (byte) 0xE7 || rec.length < 11 + rec[10]) {
            para.ErrTxt = rec.length == 0 ? "no reply" : "bad gateway reply " + HexStringUtil.bytesToHexString(rec);
            return null;
        }
        return Arrays.copyOfRange(rec, 11 + rec[10], rec.length);
    }

    /**
     * 释放连接: RLRQ
     */
    @Override
    public boolean discFrame(AbsCommActionII commDevice) {
        if (linkPara == null) {
            return false;
        }
        HXFramePara para = linkPara;
        linkPara = null;
        byte[] rlre = exchange(para, commDevice, new byte[]{0x62, 0x00});
        return rlre != null && rlre.length > 0 && rlre[0] == 0x63;
    }
}
