package cn.renbevex.serial.protocol.dlt645.services;

/**
 * HX 645 表, 帧格式同 DL/T 645
 */
public class CHX645MeterII extends CNormal645MeterII {
}
