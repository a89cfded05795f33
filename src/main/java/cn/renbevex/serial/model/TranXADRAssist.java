/*
 * A mutable request and result record. Callers set fields such as obis and dataType before a call
 * and read the results afterwards; for example, HXHdlcDLMSII.sendByte fills recBytes, recStrData,
 * aResult and errMsg. clone gives its own structList and c645Bean but shares the StructBean
 * elements.
 */
package cn.renbevex.serial.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 传输对象: 一次读、写或执行的请求与结果
 */
public class TranXADRAssist implements Cloneable {
    public String obis = "";//class#a.b.c.d.e.f#attribute
    public String obisTwo = "";//激活时间的obis
    public String captureObis = "";//捕获对象的obis
    public String name = "";
    public int actionType = 1;//1 读, 2 写, 3/6 执行, 4 块读
    public int dataType;//A-XDR 数据类型
    public int definiteDataType = -1;
    /**
     * Power of ten for the raw value; the example copies it from the getObisScaleUnit output
     * before reading.
     */
    public int scale;//10的幂
    public String unit = "";
    public String writeData = "";
    public String processWriteData = "";
    public String originalWriteData = "";
    public String startTime = "";
    public String endTime = "";
    public boolean isAutoReadCapture;
    public boolean isAutoReadScale;
    public boolean autoNext;
    public String expectValue = "";
    public String value = "";
    public byte[] recBytes = new byte[0];
    public String recStrData = "";
    public boolean aResult;
    public String errMsg = "";
    public List<StructBean> structList = new ArrayList<>();
    public C645Bean c645Bean;

    public static class StructBean {
        public String obis = "";
        public String name = "";
        public int dataType;
        public String value = "";
        public int scale;
        public String unit = "";
        public String rec = "";
    }

    @Override
    public TranXADRAssist clone() {
        try {
            TranXADRAssist assist = (TranXADRAssist) super.clone();
            // The list is copied, but the StructBean objects in it are shared, so editing an
            // element changes both copies. recBytes is shared as well.
            assist.structList = structList == null ? null : new ArrayList<>(structList);
            assist.c645Bean = c645Bean == null ? null : c645Bean.clone();
            return assist;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
