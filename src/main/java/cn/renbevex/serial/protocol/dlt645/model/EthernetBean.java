package cn.renbevex.serial.protocol.dlt645.model;

/**
 * Description：Ethernet 参数设置
 */
public class EthernetBean {
    public String stationIP;//子站IP地址
    public String gateWay;//网关
    public String masks;//子站掩码
    public String port;//子站端口
    public String cascade;//采集器级联

}
