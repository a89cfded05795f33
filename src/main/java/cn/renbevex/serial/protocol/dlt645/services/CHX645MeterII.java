package cn.renbevex.serial.protocol.dlt645.services;

import cn.renbevex.serial.model.HXFramePara;
import cn.renbevex.serial.model.TranXADRAssist;

/**
 * Not yet written: DL/T 645 has an issue of its own.
 */
public class CHX645MeterII {
    public TranXADRAssist read(HXFramePara para, TranXADRAssist assist) {
        throw new UnsupportedOperationException("CHX645MeterII");
    }

    public TranXADRAssist write(HXFramePara para, TranXADRAssist assist) {
        throw new UnsupportedOperationException("CHX645MeterII");
    }
}
