package cn.renbevex.serial.protocol.dlt645.model;

/**
 * @Description：预付费费控数据块
 */
public class PrePaymentBean {
    public String collectTime;//采集时间
    public String collectorNo;//集中器编号
    public String meterNo;//表号
    public String meterPosition;//表位
    public String dateTime;//时间
    public String comsumption;//累计用电量/金额
    public String credit;//	累计购电量/金额
    public String surplus;//剩余金额
    public String moneyStatus;//	预付费状态
    public String relayStatus;//继电器状态
    public String meterMode;//电表状态
    public String relayOperationReason;//继电器断合闸原因

}
