/*
 * Declares the serial-port operations: opening from a USB port or from CommPara alone, closing,
 * sending, timed receiving, and changing baud rate and line settings.
 */
package cn.renbevex.serial.protocol.iComm;

import android.content.Context;

import cn.renbevex.serial.model.CommPara;

import com.cbl.usbserial.driver.UsbSerialPort;

public interface ICommAction {

  boolean openDevice(Context context, UsbSerialPort usbSerialPort, CommPara cpara);

  boolean openDevice(CommPara paraModel);

  boolean closeDevice();

  byte[] receiveBytToCallback(int waitT, int byteLen);

  byte[] receiveByt(int sleepT, int waitT);

  boolean sendByt(byte[] sndByte);

  void setBaudRate(int baudRate);

  void setBaudRate(int baudRate, char parity, int dataBit, int stopBit);
}
