/*
 * Name and address pair; both public fields start null.
 */
package com.renbevex.bluetooth.bean;

/**
 * 可自动连接的设备
 */
public class DeviceInfoBean {
    public String name;
    public String address;
}
