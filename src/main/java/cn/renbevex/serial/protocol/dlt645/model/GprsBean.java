package cn.renbevex.serial.protocol.dlt645.model;

/**
 * Description：GPRS 参数设置
 */
public class GprsBean {
    public String apn;//接入点
    public String ip;//子站IP
    public int port;//子站端口
    public String SMSNumber;//短信中心
    public String PDPUserName;//PDP用户名
    public String PDPUserPassword;//PDP用户密码

}
