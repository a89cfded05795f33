package com.renbevex.bluetooth.util;

import cn.renbevex.serial.HexStringUtil;

public class CRCUtil {
    public static byte[] hexStringToByte(String hex) {
        return HexStringUtil.hexToByte(hex);
    }
}
