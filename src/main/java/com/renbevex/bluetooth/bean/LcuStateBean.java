package com.renbevex.bluetooth.bean;

/**
 * LCU 定时开关状态
 */
public class LcuStateBean {
}
