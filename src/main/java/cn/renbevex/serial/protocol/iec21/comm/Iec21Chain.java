package cn.renbevex.serial.protocol.iec21.comm;

import cn.renbevex.serial.protocol.dlms.comm.DlmsChain;

/**
 * IEC 62056-21 通道: 一条回应以 CR LF 结束, 或以 ETX/EOT 加 BCC 结束, 或为单个 ACK/NAK
 */
public class Iec21Chain extends DlmsChain {
    @Override
    protected boolean isFrameEnd(byte[] rtnByt, int Index) {
        // A single received byte ends the reply only if it is ACK (0x06) or NAK (0x15).
        if (Index == 1) {
            return rtnByt[0] == 0x06 || rtnByt[0] == 0x15;
        }
        // Otherwise CR LF ends it, or ETX/EOT as the second-last byte with the BCC last.
        return (rtnByt[Index - 2] == 0x0D && rtnByt[Index - 1] == 0x0A)
                || rtnByt[Index - 2] == 0x03 || rtnByt[Index - 2] == 0x04;
    }
}
