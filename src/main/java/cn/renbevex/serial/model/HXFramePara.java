/*
 * Carries one session's settings and results between the caller and HXHdlcDLMSII. Going in are the
 * addresses, security settings, timeouts, the attribute to access and the data to write; coming
 * out are the error text, the raw reply and the server system title. The protocol code reads and
 * updates the fields in place while it connects, associates and exchanges data.
 */
package cn.renbevex.serial.model;

/**
 * 帧参数: 一次会话的地址、密钥与收发结果
 */
public class HXFramePara implements Cloneable {
    public int commProtocol;
    public int CommMethod;
    public int CommDeviceType;
    public int meterType;
    public String strMeterNo;
    /**
     * Address 1 encoded as (1 << 1) | 1.
     */
    public byte SourceAddr = 0x03;//客户端地址(已编码)
    public byte[] DestAddr;//服务端地址(已编码)
    public boolean firstFrame = true;
    public boolean authenticationFrame = true;
    public boolean isEMode;
    public int Mode;//认证机制
    public byte enLevel;//安全级别
    public String Pwd = "";
    public String aesKey = "";
    public String auKey = "";
    public String enKey = "";
    public int encryptionMethod;
    public String StrsysTitleC = "";
    public byte[] sysTitleC;
    public byte[] sysTitleS;
    public String OBISattri;
    public String WriteData = "";
    public byte[] RecData;
    public String actionResult = "";
    public String ErrTxt;
    public int SleepT;
    public int sleepReceiveT;
    public int ByteWaitT = 1500;
    /**
     * exchange splits outgoing data into pieces of this many bytes, raising the value to 16 if it
     * is smaller.
     */
    public int MaxSendInfo_Value = 0xFF;//最大发送信息域长度
    public int sleepChangeBaudRate;
    public int baudRate;
    public boolean isFixedChannel;
    public int channelBaudRate;
    public int handType;
    public int dataFrameWaitTime;
    public int handWaitTime;

    public void setStrsysTitleC(String sysTitle) {
        StrsysTitleC = sysTitle;
    }

    @Override
    public HXFramePara clone() {
        try {
            // This is a shallow copy: DestAddr, sysTitleC, sysTitleS and RecData stay shared with
            // the original.
            return (HXFramePara) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
