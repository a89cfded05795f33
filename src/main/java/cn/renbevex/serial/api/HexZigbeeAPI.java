package cn.renbevex.serial.api;

import cn.renbevex.serial.ParaConfig;

/**
 * Zigbee 协议实现: DL/T 645 帧经 Zigbee 通道收发, 用法同 {@link Hex645Api}
 */
public final class HexZigbeeAPI extends Hex645Api {

    /**
     * 获取实例(每次调用都会新建实例)
     */
    public static HexZigbeeAPI getInstance(ParaConfig con) {
        // Callers never share an instance, so state set on one does not reach another.
        return new HexZigbeeAPI(con);
    }

    public HexZigbeeAPI(ParaConfig con) {
        super(con);
    }
}
