/*
 * Stand-in for the Aliyun LinkKit SDK (not served by any registry): only the members that
 * InitManager and AliotClient call, working over Paho mqttv3.
 */
package com.aliyun.alink.linkkit.api;

public class IoTMqttClientConfig {
    public final String productKey;
    public final String deviceName;
    public final String deviceSecret;
    /** false: a clean session, so messages queued while offline are dropped */
    public boolean receiveOfflineMsg = true;
    /** host:port of the MQTT broker */
    public String channelHost;

    public IoTMqttClientConfig(String productKey, String deviceName, String deviceSecret) {
        this.productKey = productKey;
        this.deviceName = deviceName;
        this.deviceSecret = deviceSecret;
    }
}
