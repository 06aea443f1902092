/*
 * Stand-in for the Aliyun LinkKit SDK (not served by any registry): only the members that
 * InitManager and AliotClient call, working over Paho mqttv3.
 */
package com.aliyun.alink.linksdk.channel.core.persistent.mqtt;

public class MqttConfigure {
    /** when set, the MQTT password instead of the device secret */
    public static String deviceToken;
    /** when set, the MQTT client id instead of "productKey.deviceName" */
    public static String clientId;
}
