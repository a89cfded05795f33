/*
 * Mutable per-connection state with public fields; strings start empty rather than null, flags
 * false and counters zero. The tests poll status to learn the link is up.
 */
package com.renbevex.bluetooth.bean;

/**
 * 蓝牙连接状态
 */
public class ConnectBean {
    public String deviceName = "";
    public String deviceType = "";
    public String deviceId = "";
    public boolean status;
    public boolean connecting;
    public boolean findDevice;
    public boolean controlDisConnect;
    public boolean autoRead;
    public boolean autoConnect;
    public boolean autoAnalysis;
    public boolean lockConnect;
    public boolean bSwitch;
    public int failNum;
    public int turnConnectNum;
    public int connectFailCount;
}
