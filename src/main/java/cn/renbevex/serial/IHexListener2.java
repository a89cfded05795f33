/*
 * Declares the callbacks a caller gets from port and message-building code: open and close
 * results, hex strings sent and received, error codes, and message-building results as raw request
 * bytes, single items, item lists or blocks of lists.
 */
package cn.renbevex.serial;

import cn.renbevex.serial.model.CommPara;
import cn.renbevex.serial.model.TranXADRAssist;

import java.util.List;

public interface IHexListener2 {
    /**
     * 形成报文 成功
     */
    public void onSuccess(byte[] reqdata);

    /**
     * 形成报文 成功 校验
     */
    public void onSuccess(List<TranXADRAssist> result);

    public void onSuccessBlock(List<List<TranXADRAssist>> result);

    /**
     * 形成报文 失败
     */
    public void onFailure(String rtn);

    /**
     * 解析完成
     */
    public void onFinish();

    /**
     * 每一条成功
     */
    public void onSuccess(TranXADRAssist pData, int pos);

    public void onSend(String sndinfo);

    public void onReceive(String rcvinfo);

    /**
     * Wifiport passes its CommPara and whether the socket opened.
     */
    public void onOpen(CommPara para, boolean isSuccess);

    public void onClose(CommPara para, boolean isSuccess);

    public void onError(int errcode);

    public void onSendResult(String rcvinfo);

}
