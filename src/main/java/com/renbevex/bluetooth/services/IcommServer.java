/*
 * Declares the operations a communication backend offers: opening a device with CommPara, closing
 * it, reading, writing and running an action with HXFramePara, with each call taking an
 * ICommAction callback.
 */
package com.renbevex.bluetooth.services;

import com.renbevex.bluetooth.protocol.icomm.ICommAction;
import com.renbevex.bluetooth.protocol.model.CommPara;
import com.renbevex.bluetooth.protocol.model.HXFramePara;

public interface IcommServer {

    /**
     * 设备连接
     */
    ICommAction OpenDevice(CommPara para, ICommAction callback);

    /**
     * 设备关闭
     */
    boolean Close(ICommAction callback);

    /**
     * 设备读取
     */
    String Read(HXFramePara para, ICommAction callback);

    /**
     * 设备写
     */
    boolean Write(HXFramePara para, ICommAction callback);

    /**
     * 动作
     */
    boolean Action(HXFramePara para, ICommAction callback);

}
