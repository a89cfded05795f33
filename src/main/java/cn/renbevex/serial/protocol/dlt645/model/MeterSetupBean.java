/*
 * Holds a meter's number and position as two public string fields.
 */
package cn.renbevex.serial.protocol.dlt645.model;

/**
 * Description：电表安装
 */
public class MeterSetupBean {
    public String meterNo;//表号
    public String position;//表位
}
