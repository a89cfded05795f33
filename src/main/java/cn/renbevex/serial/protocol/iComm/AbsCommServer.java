/*
 * Gives every ICommServer operation a do-nothing default, so a protocol class overrides only what
 * it supports. openDevice returns null, close and discFrame return false, and read, write, action
 * and sendUpgrade return the given assist untouched. readBlock and writeBlock are not part of the
 * interface and can be reached only through this type.
 */
package cn.renbevex.serial.protocol.iComm;

import cn.renbevex.serial.IHexListener;
import cn.renbevex.serial.model.CommPara;
import cn.renbevex.serial.model.HXFramePara;
import cn.renbevex.serial.model.TranXADRAssist;

import java.util.ArrayList;
import java.util.List;

public abstract class AbsCommServer implements ICommServer {

	/**
	 * Static, so setListener on any server replaces the listener for every subclass of this class.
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
	public AbsCommAction openDevice(AbsCommAction commDevice ,CommPara cpara){
		return null;
	}

	@Override
	public boolean close(AbsCommAction commDevice){
		return false;
	}

	@Override
	public TranXADRAssist read(HXFramePara paraModel, AbsCommAction commDevice, TranXADRAssist assist){
		return assist;
	}

	@Override
	public TranXADRAssist write(HXFramePara paraModel, AbsCommAction commDevice, TranXADRAssist assist){
		return assist;
	}

	@Override
	public TranXADRAssist action(HXFramePara paraModel, AbsCommAction commDevice, TranXADRAssist assist){
		return assist;
	}

	/**
	 * Returns null rather than an assist, so callers must check the result.
	 */
	public TranXADRAssist writeBlock(HXFramePara paraModel, AbsCommAction commDevice, List<TranXADRAssist> assists){
		return null;
	}

	public List<TranXADRAssist> readBlock(HXFramePara paraModel, AbsCommAction commDevice, TranXADRAssist assist){
		return new ArrayList<>();
	}

	@Override
	public boolean discFrame(HXFramePara para, AbsCommAction commDevice){
		return false;
	}

	@Override
	public TranXADRAssist sendUpgrade(HXFramePara paraModel, AbsCommAction commDevice, TranXADRAssist assist) {
		return assist;
	}
}
