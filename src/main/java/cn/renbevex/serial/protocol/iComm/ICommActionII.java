/*
 * Operations a port action offers to protocol code: opening and closing, sending, receiving by
 * timeout or byte count, line settings, power switching and teardown.
 */
package cn.renbevex.serial.protocol.iComm;

public interface ICommActionII {

  boolean openDevice();

  boolean closeDevice();

  byte[] receiveBytToCallback(int waitT, int byteLen);
  byte[] receiveByt(int sleepT, int waitT, int byteLen);
  byte[] receiveByt(int sleepT, int waitT);
  boolean sendByt(byte[] sndByte);
  void setBaudRate(int baudRate);
  void setBaudRate(int baudRate, char parity, int dataBit, int stopBit);

  void powerOff();
  void powerOn();
  void onDestroy();
}
