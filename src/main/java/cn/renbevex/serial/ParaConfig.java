/*
 * Holds the caller's connection, protocol, security and timing settings as public fields with
 * defaults, to be read when a session is set up.
 */
package cn.renbevex.serial;

/**
 * 配置参数
 */
public class ParaConfig {
    public int protocol;//0 DLMS, 1/4 IEC 62056-21, 2 645, 3 HX 645, 5 DLMS网关, 6 Zigbee
    public int commMethod = 6;//1 USB, 2 蓝牙, 3-5 串口, 6 TCP
    public int deviceType;//1 GPIO电源, 2 RS232模块
    public String strComName = "/dev/ttyS1";
    public String ip;
    public int port;
    public int baudRate = 9600;
    public int nBits = 8;
    public int nStop = 1;
    /**
     * Parity letter: HexDevice.VerifySource maps O and E, in either case, to 1 and 2, and maps
     * anything else to 0.
     */
    public char mVerify = 'N';
    public boolean autoSerialPort;
    public boolean isExternalDevice;
    public boolean firstFrame = true;
    public boolean authenticationFrame = true;
    public boolean isEMode;
    public boolean needMoveData;
    public int authMode;//0 无, 1 LLS, 2 HLS, 5 HLS-GMAC
    public int enLevel;//0 明文, 1 认证, 2 加密, 3 认证加密
    public int encryptionMode;
    public String strMeterNo;
    public String strMeterPwd = "";
    /**
     * Decimal text. HexStringUtil.getMeterAddr turns "1" into 0x03, the same value as the default
     * client address byte in HXFramePara.
     */
    public String strSourceAddr = "1";
    public String aesKey = "";
    public String auKey = "";
    public String enKey = "";
    public long sleepSendTime = 100;
    public long sleepReceiveTime = 50;
    public long dataFrameWaitTime = 1500;
    public long handWaitTime = 1500;
    public int changeBaudRateSleepTime = 300;
    public boolean fixedChannel;
    public int channelBaudRate = 9600;
    public int handType;
    public int retryCount = 3;
}
