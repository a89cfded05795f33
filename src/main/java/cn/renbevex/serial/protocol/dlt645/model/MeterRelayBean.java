package cn.renbevex.serial.protocol.dlt645.model;

/**
 * Description：控制清零继电器
 */
public class MeterRelayBean {
    public String collectorTime;//采集时间
    public String collectorNo;//集中器编号
    public String meterNo;//表号
    public String meterPosition;//	表位
    public String relayStatus;//继电器状态
    public String meterMode;//电表状态
    public String relayReason;//	断合闸原因
}
