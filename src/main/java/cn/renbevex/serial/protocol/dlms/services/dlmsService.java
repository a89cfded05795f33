/*
 * Converts between text forms of meter values and the DLMS A-XDR byte encoding. On the read side,
 * decode parses bytes into a tree of Node objects, moving a one-element int array as the shared
 * cursor. format then turns each node into a string, scaling integers and floats by a power of
 * ten. The public methods fill a TranXADRAssist's value and structList, or return one cloned
 * assist per array element or buffer row. On the write side, encode turns a data type and a string
 * into hex, and GetXADRCode wraps items in array or structure headers built by lengthHex.
 */
package cn.renbevex.serial.protocol.dlms.services;

import cn.renbevex.serial.HexDevice;
import cn.renbevex.serial.HexStringUtil;
import cn.renbevex.serial.model.TranXADRAssist;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * DLMS 数据服务: OBIS 转换与 A-XDR 编解码
 */
public class dlmsService {

    /**
     * "class#a.b.c.d.e.f#attribute" 转为 class(2) 逻辑名(6) 属性(1) 访问选择(1, 00) 的20位十六进制;
     * 不含 '#' 的字符串视为已是该形式
     */
    public static String fnChangeOBIS(String obis) {
        // Null, or a string with no '#', is returned unchanged, so hex that is already encoded
        // passes straight through.
        if (obis == null || !obis.contains("#")) {
            return obis;
        }
        String[] parts = obis.split("#");
        // The class id takes four hex digits. For example, "3#1.0.1.8.0.255#2" becomes 0003, then
        // 0100010800FF, then 02 and 00, giving "00030100010800FF0200".
        StringBuilder sb = new StringBuilder(String.format("%04X", Integer.parseInt(parts[0].trim())));
        for (String n : parts[1].split("\\.")) {
            sb.append(String.format("%02X", Integer.parseInt(n.trim())));
        }
        sb.append(String.format("%02X", Integer.parseInt(parts[2].trim())));
        return sb.append("00").toString();
    }

    /**
     * 解码读取的值: 数值按 scale 缩放, 结构与数组的各项放入 structList
     */
    public static TranXADRAssist tranXADRCode(byte[] recByt, TranXADRAssist assist) {
        // Only the first top-level item is decoded, starting at offset 0; any bytes after it are
        // not read.
        Node node = decode(recByt, new int[]{0});
        // The whole value uses the caller's dataType and scale. An array or structure becomes a
        // comma list of its children, and the children are not scaled.
        assist.value = format(node, assist.dataType, assist.scale);
        // structList is replaced only when the top item is an array or structure; for a scalar it
        // keeps what the caller set.
        if (node.children != null) {
            assist.structList = new ArrayList<>();
            for (Node child : node.children) {
                TranXADRAssist.StructBean bean = new TranXADRAssist.StructBean();
                bean.dataType = child.tag;
                bean.value = format(child, child.tag, 0);
                assist.structList.add(bean);
            }
        }
        return assist;
    }

    /**
     * 解码 action 的应答: action-result, 可选的 01 00 返回数据
     */
    public static TranXADRAssist tranXADRCode2(byte[] recByt, TranXADRAssist assist) {
        // Byte 0, the action result, is not checked here. Bytes 1 and 2 equal to 01 00 mean data
        // follows, and it is decoded from offset 3. For example, 00 01 00 11 05 gives "5".
        if (recByt.length > 3 && recByt[1] == 0x01 && recByt[2] == 0x00) {
            byte[] data = new byte[recByt.length - 3];
            System.arraycopy(recByt, 3, data, 0, data.length);
            return tranXADRCode(data, assist);
        }
        // When no data is returned, value is empty and aResult is left as the caller set it.
        assist.value = "";
        return assist;
    }

    /**
     * 数组或结构(电量, 捕获对象)逐项解码到 structList; 捕获对象项的 obis 为 class+逻辑名+属性 18位十六进制
     */
    public static TranXADRAssist TranBillingCodeNew(byte[] recByt, TranXADRAssist assist) {
        Node node = decode(recByt, new int[]{0});
        assist.structList = new ArrayList<>();
        List<String> values = new ArrayList<>();
        // A scalar top item is handled as a one-item list, so structList always gets at least one
        // entry.
        for (Node child : node.children == null ? java.util.Collections.singletonList(node) : node.children) {
            TranXADRAssist.StructBean bean = new TranXADRAssist.StructBean();
            if (isCaptureObject(child)) {
                byte[] ln = (byte[]) child.children.get(1).value;
                // Gives 18 hex digits: 4 for the class, 12 for the logical name and 2 for the
                // attribute. Class 3, name 01 00 01 08 00 FF and attribute 2 give
                // "00030100010800FF02".
                bean.obis = String.format("%04X", (Long) child.children.get(0).value)
                        + HexStringUtil.bytesToHexString(ln) + String.format("%02X", (Long) child.children.get(2).value);
                // The readable form, such as "3#1.0.1.8.0.255#2", is the same form that
                // fnChangeOBIS accepts.
                bean.name = child.children.get(0).value + "#" + logicalName(ln) + "#" + child.children.get(2).value;
                bean.value = bean.name;
            } else {
                bean.dataType = child.tag;
                bean.value = format(child, child.tag, 0);
            }
            values.add(bean.value);
            assist.structList.add(bean);
        }
        assist.value = String.join(",", values);
        return assist;
    }

    /**
     * scaler_unit 应答(十六进制) 解为 "量纲,单位", 如 "-2,Wh"
     */
    public static String GetObisScaleUnit(String recData) {
        // The reply must be a structure of two integer-tagged items. For example, 02020FFE161E
        // decodes to scaler -2 and unit code 30, and getType turns the code into the unit text.
        Node node = decode(HexStringUtil.hexToByte(recData), new int[]{0});
        long scaler = (Long) node.children.get(0).value;
        long unit = (Long) node.children.get(1).value;
        return scaler + "," + new HexDevice.UnitSource().getType((int) unit);
    }

    /**
     * 按 dataType 把 writeData 编码为 A-XDR 十六进制; 数组与结构取 structList 的各项
     */
    public static String GetXADRCode(TranXADRAssist assist) {
        // Tag 1 is an array and tag 2 a structure. For example, a structure holding unsigned 5 and
        // 6 encodes as "0202" + "1105" + "1106".
        if (assist.dataType == 1 || assist.dataType == 2) {
            StringBuilder sb = new StringBuilder(String.format("%02X", assist.dataType))
                    .append(lengthHex(assist.structList.size()));
            for (TranXADRAssist.StructBean bean : assist.structList) {
                sb.append(encode(bean.dataType, bean.value, bean.scale));
            }
            return sb.toString();
        }
        return encode(assist.dataType, assist.writeData, assist.scale);
    }

    /**
     * 块写: 各项为一个元素, 组成数组(结构 700); 有 structList 的项编码为其各字段的结构
     */
    public static String GetXADRCode(List<TranXADRAssist> assists) {
        // Only the first item's dataType decides whether the outer container is a structure or an
        // array; its length is the number of items.
        StringBuilder sb = new StringBuilder(assists.get(0).dataType == 700 ? "02" : "01")
                .append(lengthHex(assists.size()));
        for (TranXADRAssist item : assists) {
            if (item.structList != null && item.structList.size() > 0) {
                sb.append("02").append(lengthHex(item.structList.size()));
                for (TranXADRAssist.StructBean bean : item.structList) {
                    sb.append(encode(bean.dataType, bean.value, bean.scale));
                }
            } else {
                // A plain item is encoded with definiteDataType, not dataType.
                sb.append(encode(item.definiteDataType, item.writeData, item.scale));
            }
        }
        return sb.toString();
    }

    /**
     * 日时段表(600): 每个日时段一项, value 为日号, structList 为各时段: name 开始时间, obis 脚本逻辑名, value 脚本号
     */
    public static List<TranXADRAssist> getTranRate(byte[] recByt, TranXADRAssist assist) {
        List<TranXADRAssist> list = new ArrayList<>();
        // Each day_profile is a structure of the day id and an array of actions. Each action holds
        // a start time, a script logical name and a script selector.
        for (Node day : decode(recByt, new int[]{0}).children) {
            TranXADRAssist entry = entry(assist, format(day.children.get(0), 17, 0));
            for (Node action : day.children.get(1).children) {
                byte[] time = (byte[]) action.children.get(0).value;
                TranXADRAssist.StructBean bean = new TranXADRAssist.StructBean();
                // The first three bytes of the start time are hour, minute and second; for
                // example, 06 1E 00 becomes "06:30:00".
                bean.name = String.format("%02d:%02d:%02d", time[0] & 0xFF, time[1] & 0xFF, time[2] & 0xFF);
                bean.obis = HexStringUtil.bytesToHexString((byte[]) action.children.get(1).value);
                bean.value = format(action.children.get(2), 18, 0);
                entry.structList.add(bean);
            }
            list.add(entry);
        }
        return list;
    }

    /**
     * 周表与季节表(601, 602)
     */
    public static List<TranXADRAssist> getBlockTranRate(byte[] recByt, TranXADRAssist assist) {
        return entries(recByt, assist);
    }

    /**
     * 显示列表(900): 每个捕获对象一项
     */
    public static List<TranXADRAssist> getDisplay(byte[] recByt, TranXADRAssist assist) {
        List<TranXADRAssist> list = entries(recByt, assist);
        // Decodes a second time, on a clone, so that TranBillingCodeNew's writes to value and
        // structList do not reach the caller's assist. Row i is paired with capture i, and name is
        // set only for capture-object elements.
        List<TranXADRAssist.StructBean> captures = TranBillingCodeNew(recByt, assist.clone()).structList;
        for (int i = 0; i < list.size(); i++) {
            list.get(i).obis = captures.get(i).name;
            list.get(i).value = captures.get(i).name;
        }
        return list;
    }

    /**
     * 任务(902)
     */
    public static List<TranXADRAssist> getMeterTask(byte[] recByt, TranXADRAssist assist) {
        return entries(recByt, assist);
    }

    /**
     * 自定义结算数据(904)
     */
    public static List<TranXADRAssist> TranBillingListByCustom(byte[] recByt, TranXADRAssist assist) {
        return entries(recByt, assist);
    }

    /**
     * 曲线/结算缓冲区: 每行一项; assist.structList 有捕获对象时, 各列取其名称、量纲与单位
     */
    public static List<TranXADRAssist> TranBillingList(byte[] recByt, TranXADRAssist assist) {
        List<TranXADRAssist> list = new ArrayList<>();
        for (Node row : decode(recByt, new int[]{0}).children) {
            TranXADRAssist entry = entry(assist, "");
            // A row that is not a structure is handled as a single cell.
            List<Node> cells = row.children == null ? java.util.Collections.singletonList(row) : row.children;
            for (int i = 0; i < cells.size(); i++) {
                Node cell = cells.get(i);
                TranXADRAssist.StructBean bean = new TranXADRAssist.StructBean();
                // Column i takes its name, obis, scale and unit from the caller's i-th capture
                // object. Columns beyond that list get no metadata.
                if (assist.structList != null && i < assist.structList.size()) {
                    TranXADRAssist.StructBean capture = assist.structList.get(i);
                    bean.name = capture.name;
                    bean.obis = capture.obis;
                    bean.scale = capture.scale;
                    bean.unit = capture.unit;
                }
                bean.dataType = cell.tag;
                // Any 12-byte octet string is shown as a date-time; numbers are scaled by the
                // column's scale.
                bean.value = format(cell, cell.value instanceof byte[] && ((byte[]) cell.value).length == 12
                        ? 25 : cell.tag, bean.scale);
                entry.structList.add(bean);
            }
            list.add(entry);
        }
        return list;
    }

    /**
     * 捕获对象列表: 每个捕获对象一项, obis 为 class#a.b.c.d.e.f#attribute
     */
    public static List<TranXADRAssist> TranBillingCode(byte[] recByt) {
        return getDisplay(recByt, new TranXADRAssist());
    }

    private static TranXADRAssist entry(TranXADRAssist assist, String value) {
        // Each entry starts as a clone of the template. It then gets its own value and a new
        // structList, so entries never share a list.
        TranXADRAssist entry = assist.clone();
        entry.value = value;
        entry.structList = new ArrayList<>();
        return entry;
    }

    /**
     * 数组的每个元素一项, 元素为结构时各字段放入 structList
     */
    private static List<TranXADRAssist> entries(byte[] recByt, TranXADRAssist assist) {
        List<TranXADRAssist> list = new ArrayList<>();
        // The top item must be an array or structure; for a scalar, children is null.
        for (Node element : decode(recByt, new int[]{0}).children) {
            TranXADRAssist entry = entry(assist, format(element, element.tag, 0));
            for (Node field : element.children == null ? java.util.Collections.singletonList(element)
                    : element.children) {
                TranXADRAssist.StructBean bean = new TranXADRAssist.StructBean();
                bean.dataType = field.tag;
                bean.value = format(field, field.tag, 0);
                entry.structList.add(bean);
            }
            list.add(entry);
        }
        return list;
    }

    // ------------------------- A-XDR -------------------------

    private static final class Node {
        /**
         * The A-XDR type byte.
         */
        int tag;
        /**
         * A scalar value: a Long for integer tags, a Double for tags 23 and 24, "" for null-data,
         * or a byte[].
         */
        Object value;
        /**
         * Not null only for array (1) and structure (2).
         */
        List<Node> children;
    }

    /**
     * Reads one item at pos[0] and moves the shared cursor past it. Nested items recurse, so bytes
     * are used in order. There are no bounds checks, so input that is cut short throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Node decode(byte[] data, int[] pos) {
        Node node = new Node();
        node.tag = data[pos[0]++] & 0xFF;
        switch (node.tag) {
            case 0:
                node.value = "";
                break;
            case 1:
            case 2: {
                int count = length(data, pos);
                node.children = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    node.children.add(decode(data, pos));
                }
                break;
            }
            case 3:
            case 15:
            case 17:
            case 22:
                // One byte: tag 15 is signed, while 3, 17 and 22 are unsigned.
                node.value = number(data, pos, 1, node.tag == 15);
                break;
            case 16:
            case 18:
                node.value = number(data, pos, 2, node.tag == 16);
                break;
            case 5:
            case 6:
                node.value = number(data, pos, 4, node.tag == 5);
                break;
            case 20:
            case 21:
                // Tag 21 fills all 64 bits, so values of 2^63 or more come out as negative longs;
                // format reads them back as unsigned.
                node.value = number(data, pos, 8, node.tag == 20);
                break;
            case 23:
                // The four bytes are reread as float bits; 3F 80 00 00 gives 1.0.
                node.value = (double) Float.intBitsToFloat((int) (long) number(data, pos, 4, true));
                break;
            case 24:
                node.value = Double.longBitsToDouble(number(data, pos, 8, true));
                break;
            case 4: {
                int bits = length(data, pos);
                // The length is given in bits and rounded up to whole bytes, so 10 bits read 2
                // bytes.
                node.value = bytes(data, pos, (bits + 7) / 8);
                break;
            }
            case 25:
                node.value = bytes(data, pos, 12);
                break;
            case 26:
                node.value = bytes(data, pos, 5);
                break;
            case 27:
                node.value = bytes(data, pos, 4);
                break;
            default:
                // Other tags, such as octet-string 9, visible-string 10 and UTF8-string 12, carry
                // a length prefix.
                node.value = bytes(data, pos, length(data, pos));
                break;
        }
        return node;
    }

    /**
     * A first byte below 0x80 is the length itself. Otherwise its low 7 bits give how many
     * big-endian length bytes follow: 81 C8 gives 200, and 82 01 2C gives 300.
     */
    private static int length(byte[] data, int[] pos) {
        int first = data[pos[0]++] & 0xFF;
        if (first < 0x80) {
            return first;
        }
        int len = 0;
        for (int i = 0; i < (first & 0x7F); i++) {
            len = (len << 8) | (data[pos[0]++] & 0xFF);
        }
        return len;
    }

    private static long number(byte[] data, int[] pos, int size, boolean signed) {
        // Reads big-endian. Only the first byte is sign-extended, so a signed FF 38 gives -200.
        long v = signed ? data[pos[0]] : data[pos[0]] & 0xFF;
        for (int i = 1; i < size; i++) {
            v = (v << 8) | (data[pos[0] + i] & 0xFF);
        }
        pos[0] += size;
        return v;
    }

    private static byte[] bytes(byte[] data, int[] pos, int len) {
        byte[] b = new byte[len];
        System.arraycopy(data, pos[0], b, 0, len);
        pos[0] += len;
        return b;
    }

    private static String format(Node node, int dataType, int scale) {
        // Containers ignore dataType and scale. Nested containers flatten into one comma list.
        if (node.children != null) {
            List<String> items = new ArrayList<>();
            for (Node child : node.children) {
                items.add(format(child, child.tag, 0));
            }
            return String.join(",", items);
        }
        switch (node.tag) {
            case 3:
                return (Long) node.value != 0 ? "true" : "false";
            case 22:
                return String.valueOf(node.value);
            case 5: case 6: case 15: case 16: case 17: case 18: case 20: case 21:
                // Tag 21 goes through an unsigned string so that large values stay positive.
                BigDecimal v = node.tag == 21 ? new BigDecimal(new BigInteger(Long.toUnsignedString((Long) node.value)))
                        : BigDecimal.valueOf((Long) node.value);
                // A positive scale multiplies and a negative scale divides: 12345 with scale -2
                // gives "123.45". toPlainString avoids exponent notation.
                return v.scaleByPowerOfTen(scale).toPlainString();
            case 23:
            case 24:
                // With value 2.5 and scale 1 the result is "25"; stripTrailingZeros drops zeros
                // after the point.
                return BigDecimal.valueOf((Double) node.value).scaleByPowerOfTen(scale).stripTrailingZeros()
                        .toPlainString();
            case 10:
            case 12:
                return new String((byte[]) node.value, StandardCharsets.UTF_8);
            case 9:
            case 25: {
                byte[] b = (byte[]) node.value;
                // The year comes from bytes 0-1, then month, day, and hour, minute and second from
                // bytes 5-7. Byte 4 and bytes 8-11 are not shown.
                if ((dataType == 25 || node.tag == 25) && b.length == 12) {
                    return String.format("%04d-%02d-%02d %02d:%02d:%02d", ((b[0] & 0xFF) << 8) | (b[1] & 0xFF),
                            b[2] & 0xFF, b[3] & 0xFF, b[5] & 0xFF, b[6] & 0xFF, b[7] & 0xFF);
                }
                // Asking for dataType 10 renders an octet string as ASCII text.
                if (dataType == 10) {
                    return new String(b, StandardCharsets.US_ASCII);
                }
                return HexStringUtil.bytesToHexString(b);
            }
            default:
                return node.value instanceof byte[] ? HexStringUtil.bytesToHexString((byte[]) node.value)
                        : String.valueOf(node.value);
        }
    }

    private static boolean isCaptureObject(Node node) {
        // A capture object is a structure of exactly four fields: a long-unsigned class id and a
        // 6-byte octet-string logical name first.
        return node.tag == 2 && node.children.size() == 4 && node.children.get(0).tag == 18
                && node.children.get(1).tag == 9 && ((byte[]) node.children.get(1).value).length == 6;
    }

    private static String logicalName(byte[] ln) {
        StringBuilder sb = new StringBuilder();
        for (byte b : ln) {
            // 01 00 01 08 00 FF gives "1.0.1.8.0.255".
            sb.append(sb.length() == 0 ? "" : ".").append(b & 0xFF);
        }
        return sb.toString();
    }

    private static String lengthHex(int len) {
        // Uses the same form that length() reads: 127 gives "7F", 200 gives "81C8", 300 gives
        // "82012C".
        if (len < 0x80) {
            return String.format("%02X", len);
        }
        return len < 0x100 ? String.format("81%02X", len) : String.format("82%04X", len);
    }

    private static String encode(int dataType, String value, int scale) {
        switch (dataType) {
            case 3:
                // "true" in any case, or "1", is true; every other text is false.
                return "true".equalsIgnoreCase(value) || "1".equals(value) ? "0301" : "0300";
            case 15: case 17: case 22:
                // The mask keeps the low bits of a negative value in two's complement. Type 15
                // with "-2" gives "0FFE", and type 17 with "12.5" and scale -1 gives "117D".
                return String.format("%02X%02X", dataType, raw(value, scale) & 0xFF);
            case 16: case 18:
                return String.format("%02X%04X", dataType, raw(value, scale) & 0xFFFF);
            case 5: case 6:
                return String.format("%02X%08X", dataType, raw(value, scale) & 0xFFFFFFFFL);
            case 20: case 21:
                return String.format("%02X%016X", dataType, raw(value, scale));
            case 23:
                return String.format("17%08X", Float.floatToIntBits(
                        new BigDecimal(value.trim()).scaleByPowerOfTen(-scale).floatValue()));
            case 9:
                // The value is already hex, so its byte count is half its length: "0100010800FF"
                // gives "09060100010800FF".
                return "09" + lengthHex(value.length() / 2) + value;
            case 10: {
                String hex = HexStringUtil.parseAscii(value);
                return "0A" + lengthHex(hex.length() / 2) + hex;
            }
            case 25: {
                // Splits on runs of '-', ' ' and ':'; the first six fields are year, month, day,
                // hour, minute and second. Day of week and hundredths are written as FF, the
                // deviation as 8000 and the clock status as 00. The result is tagged as an octet
                // string of 12 bytes.
                String[] f = value.trim().split("[- :]+");
                return String.format("090C%04X%02X%02XFF%02X%02X%02XFF800000", Integer.parseInt(f[0]),
                        Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]),
                        Integer.parseInt(f[4]), Integer.parseInt(f[5]));
            }
            default:
                // Other types are passed through as hex that is already encoded.
                return value;
        }
    }

    private static long raw(String value, int scale) {
        // Divides by 10^scale and rounds half up: "1.235" with scale -2 gives 123.5, which rounds
        // to 124.
        return new BigDecimal(value.trim()).scaleByPowerOfTen(-scale).setScale(0, RoundingMode.HALF_UP).longValue();
    }
}
