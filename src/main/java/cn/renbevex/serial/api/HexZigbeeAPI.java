package cn.renbevex.serial.api;

import cn.renbevex.serial.ParaConfig;

/**
 * Not yet written: Zigbee has an issue of its own.
 */
public final class HexZigbeeAPI extends IBaseApiII {

    public static HexZigbeeAPI getInstance(ParaConfig con) {
        return new HexZigbeeAPI(con);
    }

    public HexZigbeeAPI(ParaConfig con) {
        config = con;
    }
}
