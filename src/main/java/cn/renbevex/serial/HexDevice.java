/*
 * Two lookup helpers turn codes into what other code needs: a parity character into the number 0,
 * 1 or 2, and a numeric unit code into unit text. Neither fails on unknown input; each falls back
 * to a default.
 */
package cn.renbevex.serial;

import java.util.HashMap;
import java.util.Map;

/**
 * 设备代码表
 */
public class HexDevice {

    /**
     * 校验位字符转为 SerialPort.open 的代码: N 0, O 1, E 2
     */
    public static class VerifySource {
        public int getType(char parity) {
            // Case is ignored, and any character other than O or E, including N, M or S, yields 0.
            switch (Character.toUpperCase(parity)) {
                case 'O':
                    return 1;
                case 'E':
                    return 2;
                default:
                    return 0;
            }
        }
    }

    /**
     * DLMS 单位代码转为文字
     */
    public static class UnitSource {
        private static final Map<Integer, String> UNITS = new HashMap<>();

        static {
            // The position in this array is the unit code, so the repeated entries keep every
            // later unit on its number. Inserting or removing an entry shifts all codes after it;
            // for example, index 30 is Wh and index 27 is W.
            String[] names = {"", "a", "mo", "wk", "d", "h", "min", "s", "°", "°C", "currency", "m", "m/s", "m³", "m³",
                    "m³/h", "m³/h", "m³/d", "m³/d", "l", "kg", "N", "Nm", "Pa", "bar", "J", "J/h", "W", "VA", "var",
                    "Wh", "VAh", "varh", "A", "C", "V", "V/m", "F", "Ω", "Ωm²/m", "Wb", "T", "A/m", "H", "Hz",
                    "1/(Wh)", "1/(varh)", "1/(VAh)", "V²h", "A²h", "kg/s", "S", "K", "1/(V²h)", "1/(A²h)", "1/m³",
                    "%", "Ah"};
            // Index 0 is skipped, so code 0 is never stored and getType(0) falls through to the
            // empty default, like every unlisted code.
            for (int i = 1; i < names.length; i++) {
                UNITS.put(i, names[i]);
            }
            UNITS.put(60, "Wh/m³");
            UNITS.put(61, "J/m³");
            UNITS.put(62, "Mol %");
            UNITS.put(63, "g/m³");
            UNITS.put(64, "Pa s");
            UNITS.put(65, "J/kg");
            UNITS.put(70, "dBm");
            UNITS.put(71, "dBµV");
            UNITS.put(72, "dB");
            UNITS.put(254, "other");
            UNITS.put(255, "count");
        }

        public String getType(int code) {
            String unit = UNITS.get(code);
            return unit == null ? "" : unit;
        }
    }
}
