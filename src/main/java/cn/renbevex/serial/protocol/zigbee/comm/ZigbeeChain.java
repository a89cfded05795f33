package cn.renbevex.serial.protocol.zigbee.comm;

import cn.renbevex.serial.protocol.dlt645.comm.C645Chain;

/**
 * Zigbee 通道, 承载 DL/T 645 帧
 */
public class ZigbeeChain extends C645Chain {
}
