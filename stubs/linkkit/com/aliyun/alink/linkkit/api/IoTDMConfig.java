/*
 * Stand-in for the Aliyun LinkKit SDK (not served by any registry): only the members that
 * InitManager and AliotClient call, working over Paho mqttv3.
 */
package com.aliyun.alink.linkkit.api;

/** Device model settings; the stand-in has no thing model, gateway or log push. */
public class IoTDMConfig {
    public boolean enableThingModel;
    public boolean enableGateway;
    public boolean enableLogPush;
}
