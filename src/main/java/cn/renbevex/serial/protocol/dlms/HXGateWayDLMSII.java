package cn.renbevex.serial.protocol.dlms;

import cn.renbevex.serial.model.HXFramePara;
import cn.renbevex.serial.protocol.iComm.AbsCommActionII;

/**
 * Not yet written: the gateway has an issue of its own.
 */
public class HXGateWayDLMSII {
    public byte[] read(HXFramePara para, AbsCommActionII commDevice) {
        throw new UnsupportedOperationException("gateway");
    }

    public boolean write(HXFramePara para, AbsCommActionII commDevice) {
        throw new UnsupportedOperationException("gateway");
    }

    public byte[] actionAndRead(HXFramePara para, AbsCommActionII commDevice) {
        throw new UnsupportedOperationException("gateway");
    }

    public boolean discFrame(AbsCommActionII commDevice) {
        return false;
    }
}
