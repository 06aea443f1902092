/*
 * Stand-in for the Aliyun LinkKit SDK (not served by any registry): only the members that
 * InitManager and AliotClient call, working over Paho mqttv3.
 */
package com.aliyun.alink.dm.api;

public class DeviceInfo {
    public String productKey;
    public String deviceName;
    public String deviceSecret;
    public String productSecret;
}
