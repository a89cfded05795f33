package cn.renbevex.serial.protocol.iec21.comm;

import cn.renbevex.serial.protocol.iComm.AbsCommActionII;

/**
 * Not yet written: its protocol has an issue of its own.
 */
public class Iec21Chain extends AbsCommActionII {
    @Override
    public byte[] receiveByt(int sleepT, int waitT, int byteLen) {
        throw new UnsupportedOperationException("Iec21Chain");
    }
}
