package cn.renbevex.serial.protocol.iec21.services;

import cn.renbevex.serial.protocol.iComm.AbsCommServerII;

/**
 * Not yet written: IEC 62056-21 has an issue of its own.
 */
public class CommServer21II extends AbsCommServerII {
}
