/*
 * Gson body of the __heart_beat upstream message. The fixed messageName goes out with every
 * instance, alongside the product key, device name and app id that the sender sets.
 */
package net.dalbero.iris.cloud.payload.message;

/**
 * Upstream heartbeat of a connected device
 */
public class HeartBeatMessage {

    private final String messageName = "__heart_beat";

    private String productKey;

    private String deviceName;

    private String appId;

    public void setProductKey(String productKey) {
        this.productKey = productKey;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
