package cn.renbevex.serial.protocol.dlt645.model;

/**
 * Description：日冻结数据
 */
public class DayBlockBean {
    public String collectorTime;//采集时间
    public String collectorNo;//集中器编号
    public String meterNo;//表号
    public String meterPosition;//表位
    public String dateTime;//时间
    public String forwardActiveData;//正向有功周期冻结电能数据块

}
