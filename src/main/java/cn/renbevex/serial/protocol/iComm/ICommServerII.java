/*
 * Declares what a meter protocol service provides over an AbsCommActionII: opening and closing the
 * device, and read, write, action and upgrade exchanges. Each exchange takes a TranXADRAssist and
 * returns it carrying its result.
 */
package cn.renbevex.serial.protocol.iComm;

import cn.renbevex.serial.model.CommPara;
import cn.renbevex.serial.model.HXFramePara;
import cn.renbevex.serial.model.TranXADRAssist;

public interface ICommServerII {

	AbsCommActionII openDevice(AbsCommActionII commDevice, CommPara cpara);

	boolean close(AbsCommActionII commDevice);

	TranXADRAssist read(HXFramePara paraModel, AbsCommActionII commDevice, TranXADRAssist assist);

	TranXADRAssist write(HXFramePara paraModel, AbsCommActionII commDevice, TranXADRAssist assist);

	TranXADRAssist action(HXFramePara paraModel, AbsCommActionII commDevice, TranXADRAssist assist);

	/**与设备断开链接 返回是否成功*/
	boolean discFrame(HXFramePara para, AbsCommActionII commDevice);

	/** 发送升级数据返回数据 */
	TranXADRAssist sendUpgrade(HXFramePara paraModel, AbsCommActionII commDevice, TranXADRAssist assist);
}
