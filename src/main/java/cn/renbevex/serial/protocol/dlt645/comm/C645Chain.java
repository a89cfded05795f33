/*
 * Decides when a DL/T 645 reply is complete, so the inherited DlmsChain receive can stop reading.
 */
package cn.renbevex.serial.protocol.dlt645.comm;

import cn.renbevex.serial.protocol.dlms.comm.DlmsChain;

/**
 * DL/T 645 通道: 前导 FE 之后的 68 A0..A5 68 C L 数据 CS 16 收全即结束
 */
public class C645Chain extends DlmsChain {
    @Override
    protected boolean isFrameEnd(byte[] rtnByt, int Index) {
        int start = 0;
        while (start < Index && (rtnByt[start] & 0xFF) == 0xFE) {
            start++;
        }
        if (Index - start < 12 || rtnByt[start] != 0x68 || rtnByt[start + 7] != 0x68) {
            return false;
        }
        // The frame is 12 fixed bytes plus L. After two FE bytes with L=4, end is 18, and the byte
        // at index 17 must be 16.
        int end = start + 12 + (rtnByt[start + 9] & 0xFF);
        return Index >= end && rtnByt[end - 1] == 0x16;
    }
}
