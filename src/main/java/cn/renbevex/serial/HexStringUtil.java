/*
 * Converts between byte arrays and upper-case hex text, and builds the small byte sequences other
 * classes need. These include little-endian integers, HDLC address bytes derived from a decimal
 * address or a meter number, and data shifted by 0x33 per byte. No method keeps state.
 */
package cn.renbevex.serial;

/**
 * 十六进制字符串与字节工具
 */
public class HexStringUtil {

    public static boolean isEmpty(String str) {
        // Whitespace-only text counts as empty too.
        return str == null || str.trim().length() == 0;
    }

    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xFF keeps negative bytes to two digits, so (byte) 0xAB gives "AB" and
            // not a sign-extended value.
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    public static byte[] hexToByte(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        hex = hex.replace(" ", "");
        // Spaces are removed first. An odd number of remaining digits drops the last one, and any
        // pair that is not hex throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String padLeft(String str, int len, char c) {
        StringBuilder sb = new StringBuilder(str == null ? "" : str);
        // Longer input is returned unchanged and never truncated; padLeft("7", 3, '0') gives
        // "007".
        while (sb.length() < len) {
            sb.insert(0, c);
        }
        return sb.toString();
    }

    public static byte[] reverse(byte[] bytes) {
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            result[i] = bytes[bytes.length - 1 - i];
        }
        return result;
    }

    /**
     * 文本的 ASCII 字节转为十六进制字符串
     */
    public static String parseAscii(String str) {
        // String.getBytes replaces characters outside ASCII with ? (3F); "AB" gives "4142".
        return bytesToHexString(str.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
    }

    /**
     * 整数转为 len 个字节, 低字节在前
     */
    public static byte[] GetIntegerBytes(int value, int len) {
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            // Each step shifts one more byte down, and the cast keeps the low 8 bits. So
            // GetIntegerBytes(0x1234, 2) gives 34 12, and any bytes above len are dropped.
            bytes[i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }

    /**
     * 十进制 HDLC 地址编码为一个字节: (地址 << 1) | 1
     */
    public static byte[] getMeterAddr(String addr) {
        // For example, "1" gives 0x03 and "16" gives 0x21; the set low bit marks a one-byte
        // address.
        return new byte[]{(byte) ((Integer.parseInt(addr.trim()) << 1) | 1)};
    }

    /**
     * 服务端 HDLC 四字节地址: 高地址为管理逻辑设备 1, 低地址(物理地址)为表号末四位加 1000
     */
    public static byte[] GetCommuniteMeterAddr(String meterNo, int meterType) {
        // Example: meter number "12345678" keeps 5678, giving 6678. 6678 >> 7 is 52, sent as 0x68,
        // and 6678 & 0x7F is 22, sent as 0x2D, so the result is 00 02 68 2D.
        int lower = physicalAddress(meterNo);
        return new byte[]{0x00, 0x02, (byte) (((lower >> 7) & 0x7F) << 1), (byte) (((lower & 0x7F) << 1) | 1)};
    }

    /**
     * M-BUS 表的服务端 HDLC 两字节地址: 高地址 1, 低地址同上
     */
    public static byte[] GetMbusMeterAddr(String meterNo) {
        // Only the low seven bits of the physical address are used, so 6678 gives 02 2D.
        return new byte[]{0x02, (byte) ((physicalAddress(meterNo) & 0x7F) << 1 | 1)};
    }

    private static int physicalAddress(String meterNo) {
        // Non-digits are dropped before the last four digits are taken, so a number with no digits
        // yields 1000.
        String digits = meterNo.replaceAll("[^0-9]", "");
        if (digits.length() > 4) {
            digits = digits.substring(digits.length() - 4);
        }
        return (digits.length() == 0 ? 0 : Integer.parseInt(digits)) + 1000;
    }

    /**
     * 升级帧以十六进制原文发送: upgradeEncrypt 只规整十六进制文本, decryptUpgrade 为其逆过程并查找期望值
     */
    public static String upgradeEncrypt(String data) {
        return data == null ? "" : data.replace(" ", "").toUpperCase();
    }

    public static boolean decryptUpgrade(String recData, String expectValue) {
        // Both sides are normalised the same way, so "aa bb cc" contains "BBCC" and gives true.
        // Empty or blank input on either side gives false.
        return !isEmpty(recData) && !isEmpty(expectValue)
                && upgradeEncrypt(recData).contains(upgradeEncrypt(expectValue));
    }

    /**
     * 每个字节加 0x33
     */
    public static String getDisplacement(String data) {
        byte[] bytes = hexToByte(data);
        for (int i = 0; i < bytes.length; i++) {
            // Byte arithmetic wraps modulo 256, so F0 becomes 23, and moveRecData turns 23 back
            // into F0.
            bytes[i] = (byte) (bytes[i] + 0x33);
        }
        return bytesToHexString(bytes);
    }

    /**
     * 每个字节减 0x33
     */
    public static String moveRecData(String data) {
        byte[] bytes = hexToByte(data);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (bytes[i] - 0x33);
        }
        return bytesToHexString(bytes);
    }
}
