/*
 * Sends DL/T 645 requests built from the assist's C645Bean through AbsCommActionII and checks the
 * reply. read sends control 01 with a two-byte data id and expects 81. write uses the bean's
 * control code, data and expected reply control. exchange puts the outcome into recBytes,
 * recStrData and aResult, or into errMsg on failure.
 */
package cn.renbevex.serial.protocol.dlt645.services;

import cn.renbevex.serial.HexStringUtil;
import cn.renbevex.serial.model.C645Bean;
import cn.renbevex.serial.model.HXFramePara;
import cn.renbevex.serial.model.TranXADRAssist;
import cn.renbevex.serial.protocol.iComm.AbsCommActionII;

import java.util.Arrays;

/**
 * DL/T 645 表: 帧 FE FE FE FE 68 A0..A5 68 C L 数据(+33H) CS 16
 */
public class CNormal645MeterII {
    /**
     * A normal reply to this control sets bit 7, giving 0x81.
     */
    private static final byte READ = 0x01;

    public TranXADRAssist read(HXFramePara para, AbsCommActionII commAction, TranXADRAssist assist) {
        C645Bean bean = assist.c645Bean;
        return exchange(para, commAction, assist, READ, HexStringUtil.GetIntegerBytes(bean.getMeterDataType645Id(), 2),
                (byte) (READ | 0x80));
    }

    public TranXADRAssist write(HXFramePara para, AbsCommActionII commAction, TranXADRAssist assist) {
        C645Bean bean = assist.c645Bean;
        return exchange(para, commAction, assist, bean.controlCode, bean.sendData, bean.expectControlCode);
    }

    /**
     * 收发一帧并校验应答的控制码、地址与校验和;
     * recBytes = 地址(6, 低字节在前) + 数据域(已减33H), 数据标识之后的值从下标 8 起, 低字节在前
     */
    private TranXADRAssist exchange(HXFramePara para, AbsCommActionII commAction, TranXADRAssist assist,
                                    byte control, byte[] data, byte expectControl) {
        byte[] address = assist.c645Bean.address;
        // Four FE bytes, 12 fixed bytes, then the data; two data bytes make an 18-byte frame.
        byte[] frame = new byte[4 + 12 + data.length];
        Arrays.fill(frame, 0, 4, (byte) 0xFE);
        frame[4] = 0x68;
        System.arraycopy(address, 0, frame, 5, 6);
        frame[11] = 0x68;
        frame[12] = control;
        frame[13] = (byte) data.length;
        for (int i = 0; i < data.length; i++) {
            // Each data byte gets 0x33 added with byte wraparound; the reply is decoded by
            // subtracting it.
            frame[14 + i] = (byte) (data[i] + 0x33);
        }
        // The checksum runs from the first 68 up to the byte before CS, leaving out the preamble,
        // and keeps only the low 8 bits of the sum.
        frame[frame.length - 2] = checksum(frame, 4, frame.length - 2);
        frame[frame.length - 1] = 0x16;
        // Reset before I/O, so every early return reports failure with empty recBytes.
        assist.aResult = false;
        assist.recBytes = new byte[0];
        if (!commAction.sendByt(frame)) {
            assist.errMsg = "not sent";
            return assist;
        }
        byte[] rec = commAction.receiveByt(para.sleepReceiveT, para.ByteWaitT);
        int s = 0;
        // Skips leading FE wake-up bytes.
        while (s < rec.length && (rec[s] & 0xFF) == 0xFE) {
            s++;
        }
        // Needs the whole frame through CS, going by L; the final 16 is not checked.
        if (rec.length - s < 12 || rec[s] != 0x68 || rec[s + 7] != 0x68
                || rec.length - s < 12 + (rec[s + 9] & 0xFF)) {
            assist.errMsg = rec.length == 0 ? "no reply" : "bad frame " + HexStringUtil.bytesToHexString(rec);
            return assist;
        }
        int len = rec[s + 9] & 0xFF;
        if (checksum(rec, s, s + 10 + len) != rec[s + 10 + len]) {
            assist.errMsg = "checksum error";
        } else if (!Arrays.equals(Arrays.copyOfRange(rec, s + 1, s + 7), address)) {
            assist.errMsg = "address mismatch";
        } else if (rec[s + 8] != expectControl) {
            assist.errMsg = String.format("control code %02X", rec[s + 8]);
        } else {
            byte[] result = new byte[6 + len];
            System.arraycopy(address, 0, result, 0, 6);
            for (int i = 0; i < len; i++) {
                result[6 + i] = (byte) (rec[s + 10 + i] - 0x33);
            }
            assist.recBytes = result;
            assist.recStrData = HexStringUtil.bytesToHexString(result);
            assist.aResult = true;
        }
        return assist;
    }

    private static byte checksum(byte[] frame, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) {
            sum += frame[i] & 0xFF;
        }
        return (byte) sum;
    }
}
