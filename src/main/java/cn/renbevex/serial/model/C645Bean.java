/*
 * A mutable holder for the parameters of one 645 request and its reply value; clone gives a copy
 * with its own meter number list.
 */
package cn.renbevex.serial.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 645通讯参数
 */
public class C645Bean implements Cloneable {
    public List<String> meterNumberList = new ArrayList<>();//表号
    public String IdFormat = "";//数据格式, 如 NNNN.NN
    public int meterDataType645Id;//数据标识
    public byte[] password = new byte[0];//写密码
    public byte[] address;//地址, 低字节在前
    public byte controlCode;//控制码
    public byte expectControlCode;//期望应答控制码
    public byte[] sendData;//数据域, 未加33H
    public String value = "";

    public int getMeterDataType645Id() {
        return meterDataType645Id;
    }

    @Override
    public C645Bean clone() {
        try {
            // super.clone copies fields as they are, so only meterNumberList gets a new list. The
            // password, address and sendData arrays stay shared with the original.
            C645Bean bean = (C645Bean) super.clone();
            bean.meterNumberList = new ArrayList<>(meterNumberList);
            return bean;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
