package cn.renbevex.serial.model;

/**
 * 串口通信参数
 */
public class CommPara {
    public int commMethod;//通讯方式 1 USB, 2 蓝牙, 3-5 串口, 6 TCP
    public int HHUType;//电源控制 1 GPIO, 2 RS232模块
    public String ComName;//串口名
    public int BRate = 9600;//波特率
    public int DBit = 8;//数据位
    /**
     * Numeric form of nPty as HexDevice.VerifySource gives it: N 0, O 1, E 2.
     */
    public int Pty;//校验位, SerialPort.open 使用的代码
    public char nPty = 'N';//校验位字符
    public int Sbit = 1;//停止位
    public String ip;
    public int port;
}
