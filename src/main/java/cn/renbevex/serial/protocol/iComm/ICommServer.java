/*
 * Protocol-level operations run over an AbsCommAction device. Each data operation takes frame
 * parameters, the device and a TranXADRAssist, and returns a TranXADRAssist.
 */
package cn.renbevex.serial.protocol.iComm;

import cn.renbevex.serial.model.CommPara;
import cn.renbevex.serial.model.HXFramePara;
import cn.renbevex.serial.model.TranXADRAssist;

public interface ICommServer {

	/**
	 * Returns an AbsCommAction, so an implementation can hand back the opened device;
	 * AbsCommServer's default returns null.
	 */
	AbsCommAction openDevice(AbsCommAction commDevice, CommPara cpara);

	boolean close(AbsCommAction commDevice);

	TranXADRAssist read(HXFramePara paraModel, AbsCommAction commDevice, TranXADRAssist assist);

	TranXADRAssist write(HXFramePara paraModel, AbsCommAction commDevice, TranXADRAssist assist);

	TranXADRAssist action(HXFramePara paraModel, AbsCommAction commDevice, TranXADRAssist assist);

	/**与设备断开链接 返回是否成功*/
	boolean discFrame(HXFramePara para, AbsCommAction commDevice);

	/** 发送升级数据返回数据 */
	TranXADRAssist sendUpgrade(HXFramePara paraModel, AbsCommAction commDevice,TranXADRAssist  assist);
}
