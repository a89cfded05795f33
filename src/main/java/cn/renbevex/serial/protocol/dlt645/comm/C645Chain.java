package cn.renbevex.serial.protocol.dlt645.comm;

import cn.renbevex.serial.protocol.iComm.AbsCommActionII;

/**
 * Not yet written: its protocol has an issue of its own.
 */
public class C645Chain extends AbsCommActionII {
    @Override
    public byte[] receiveByt(int sleepT, int waitT, int byteLen) {
        throw new UnsupportedOperationException("C645Chain");
    }
}
