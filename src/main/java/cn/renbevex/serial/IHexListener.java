/*
 * Gives every IHexListener2 callback an empty body, so a subclass overrides only the events it
 * needs. Wifiport calls onOpen, onClose and onSend on it, and any callback a subclass leaves alone
 * does nothing.
 */
package cn.renbevex.serial;

import cn.renbevex.serial.model.CommPara;
import cn.renbevex.serial.model.TranXADRAssist;

import java.util.List;

public abstract class IHexListener implements IHexListener2 {
    /**
     * Wifiport calls this after each open attempt with a non-null para, passing the open result.
     */
    @Override
    public void onOpen(CommPara para, boolean isSuccess) {
    }

    @Override
    public void onClose(CommPara para, boolean isSuccess) {
    }

    /**
     * 形成报文 成功
     */
    @Override
    public void onSuccess(byte[] reqdata) {
    }

    /**
     * 形成报文 失败
     */
    @Override
    public void onFailure(String rtn) {
    }

    /**
     * 解析完成
     */
    @Override
    public void onFinish() {
    }

    /**
     * 每一条成功
     */
    @Override
    public void onSuccess(TranXADRAssist data, int pos) {
    }

    @Override
    public void onSuccessBlock(List<List<TranXADRAssist>> data) {

    }

    @Override
    public void onSuccess(List<TranXADRAssist> reqdata) {
    }

    @Override
    public void onSend(String sndinfo) {
    }

    @Override
    public void onReceive(String rcvinfo) {
    }

    @Override
    public void onError(int errcode) {
    }

    @Override
    public void onSendResult(String rcvinfo) {
    }

}
