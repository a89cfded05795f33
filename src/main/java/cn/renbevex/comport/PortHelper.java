/*
 * Picks and caches the single port implementation for CommPara.commMethod: 1 is USB, 2 Bluetooth,
 * 3 to 5 the native serial port and 6 Wifiport.
 */
package cn.renbevex.comport;

import android.content.Context;

import cn.renbevex.serial.model.CommPara;
import cn.renbevex.serial.protocol.iComm.ICommPortable;

/**
 * 模式识别工厂
 *
 */
public class PortHelper {

    private static ICommPortable iCommPortable;

    public static ICommPortable getPort(CommPara cpara, Context context) {
        // Once a port is cached, later calls return it whatever cpara says; an unmatched
        // commMethod leaves it null, so null is returned and the next call chooses again.
        if (iCommPortable == null) {
            switch (cpara.commMethod) {
                case 1:
                    iCommPortable = USBport.getComportHelper(cpara, context);
                    break;
                case 2:
                    iCommPortable = BluetoothPort.getBluetoothPortHelper(cpara, context);
                    break;
                case 3:
                case 4:
                case 5:
                    iCommPortable = Comport.getComportHelper(cpara);
                    break;
                case 6:
                    iCommPortable = Wifiport.getComportHelper(cpara);
                    break;
            }
        }
        return iCommPortable;
    }
}
