/*
 * Forwards every port operation to the object that PortHelper.getPort returns for the stored para
 * and context. setCommPara and setContext must therefore be called before anything else,
 * setListener included. The array-returning receive methods give empty arrays here, and incoming
 * data is read through the protected receiveByt(byte[]). Concrete subclasses must still supply
 * receiveByt(int, int, int) from ICommActionII, which this abstract class does not implement.
 */
package cn.renbevex.serial.protocol.iComm;

import android.content.Context;

import cn.renbevex.comport.PortHelper;
import cn.renbevex.serial.IHexListener;
import cn.renbevex.serial.model.CommPara;

import com.android.SerialPort.SerialPort;
import com.cbl.usbserial.driver.UsbSerialPort;
import com.cbl.usbserial.util.SerialInputOutputManager;

import java.io.FileDescriptor;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AbsCommActionII implements ICommActionII {
	private static final String TAG = AbsCommActionII.class.getSimpleName();

	/**
	 * Static, so one listener serves every instance; setListener also hands it to the port.
	 */
	protected static IHexListener listener;

	public void setListener(IHexListener iListener) {
		listener = iListener;
		// Needs para and context already set, because the port is looked up by them.
		PortHelper.getPort(para, context).setListener(listener);
	}

	protected CommPara para = null;
	protected Context context = null;
	protected boolean isExternalDevice = false;
	protected boolean aOpenStatus = false;
	protected SerialPort mSerialPort = new SerialPort();
	protected OutputStream mOutputStream;

	protected FileDescriptor mfd;

	/**
	 * USB serial driver instance.
	 */
	protected UsbSerialPort serialPort;
	/**
	 * Non-null, if receiving data asynchronous.
	 */
	private SerialInputOutputManager mSerialIoManager;

	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	protected final Object lock = new Object();
	/**Socket*/
	protected Socket socket;

	public AbsCommActionII() {

	}

	public void setCommPara(CommPara commPara) {
		para = commPara;
	}

	public void setContext(Context ct) {
		context = ct;
	}

	/**
	 * 打开串口
	 */
	@Override
	public boolean openDevice() {
		return PortHelper.getPort(para, context).openDevice();
	}

	@Override
	public boolean closeDevice() {
		return PortHelper.getPort(para, context).closeDevice();
	}

	public boolean getSerialStatus() {
		return PortHelper.getPort(para, context).getSerialStatus();
	}

	@Override
	public byte[] receiveBytToCallback(int waitT, int byteLen) {
		return new byte[0];
	}

	/**
	 * 超时等待SleepT时间(单位毫秒)
	 * 接收WaitT时间(单位毫秒)
	 */
	@Override
	public byte[] receiveByt(int SleepT, int WaitT) {
		return new byte[0];
	}

	/**
	 * 超时等待SleepT时间(单位毫秒)
	 * 接收WaitT时间(单位毫秒)
	 */
	public byte[] receiveByt(int SleepT, int WaitT, boolean isNeedCon) {
		return new byte[0];
	}

	@Override
	public boolean sendByt(byte[] sndByte) {
		return PortHelper.getPort(para, context).sendByt(sndByte);
	}

	@Override
	public void setBaudRate(int baudRate) {
		// Only this form updates the local para; the four-argument form passes its values straight
		// to the port.
		para.BRate = baudRate;
		PortHelper.getPort(para, context).setBaudRate(baudRate);
	}

	@Override
	public void powerOff() {
		PortHelper.getPort(para, context).powerOff();
	}

	@Override
	public void onDestroy() {
		PortHelper.getPort(para, context).onDestroy();
	}

	@Override
	public void setBaudRate(int baudRate, char parity, int dataBit, int stopBit) {
		PortHelper.getPort(para, context).setBaudRate(baudRate, parity, dataBit, stopBit);
	}

	@Override
	public void powerOn() {
		PortHelper.getPort(para, context).powerOn();
	}

	// -------------------------便携表自设备----------------------
	protected int receiveByt(byte[] bt) {
		// Fills the caller's array from the port and returns the port's int result unchanged.
		return PortHelper.getPort(para, context).receiveByt(bt);
	}

}
