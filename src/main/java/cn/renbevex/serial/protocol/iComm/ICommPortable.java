/*
 * Contract for a port that opens and closes, sends, receives into a caller's buffer, changes line
 * settings, switches power and reports to a listener.
 */
package cn.renbevex.serial.protocol.iComm;

import cn.renbevex.serial.IHexListener;

public interface ICommPortable {
  boolean openDevice();

  boolean closeDevice();

  boolean getSerialStatus();

  int receiveByt(byte[] data);

  boolean sendByt(byte[] data);

  void setBaudRate(int baudRate);

  void setBaudRate(int baudRate, char parity, int dataBit, int stopBit);//可支持自定义校验、数据位、停止位

  void powerOn();

  void powerOff();

  void setListener(IHexListener hexListener);

  void onDestroy();
}
