/*
 * Same do-nothing defaults as AbsCommServer, but over AbsCommActionII devices. openDevice returns
 * null, close and discFrame return false, and read, write, action and sendUpgrade return the given
 * assist unchanged. CommServerC645II overrides only read and write. readBlock and writeBlock are
 * reachable only through this type.
 */
package cn.renbevex.serial.protocol.iComm;

import cn.renbevex.serial.IHexListener;
import cn.renbevex.serial.model.CommPara;
import cn.renbevex.serial.model.HXFramePara;
import cn.renbevex.serial.model.TranXADRAssist;

import java.util.ArrayList;
import java.util.List;

public abstract class AbsCommServerII implements ICommServerII {

	/**
	 * Static, so setListener on any server replaces the listener for all subclasses of this class.
	 */
	protected static IHexListener listener;
	protected boolean debugMode = false;

	public void setDebugMode(boolean aDebugMode) {
		debugMode = aDebugMode;
	}

	public void setListener(IHexListener hexListener) {
		listener = hexListener;
	}

	@Override
	public AbsCommActionII openDevice(AbsCommActionII commDevice, CommPara cpara) {
		return null;
	}

	@Override
	public boolean close(AbsCommActionII commDevice) {
		return false;
	}

	@Override
	public TranXADRAssist read(HXFramePara paraModel, AbsCommActionII commDevice, TranXADRAssist assist) {
		return assist;
	}

	@Override
	public TranXADRAssist write(HXFramePara paraModel, AbsCommActionII commDevice, TranXADRAssist assist) {
		return assist;
	}

	@Override
	public TranXADRAssist action(HXFramePara paraModel, AbsCommActionII commDevice, TranXADRAssist assist) {
		return assist;
	}

	/**
	 * Returns null rather than an assist, so callers must check the result.
	 */
	public TranXADRAssist writeBlock(HXFramePara paraModel, AbsCommActionII commDevice, List<TranXADRAssist> assists) {
		return null;
	}

	public List<TranXADRAssist> readBlock(HXFramePara paraModel, AbsCommActionII commDevice, TranXADRAssist assist) {
		return new ArrayList<>();
	}

	@Override
	public boolean discFrame(HXFramePara para, AbsCommActionII commDevice) {
		return false;
	}

	@Override
	public TranXADRAssist sendUpgrade(HXFramePara paraModel, AbsCommActionII commDevice, TranXADRAssist assist) {
		return assist;
	}
}
