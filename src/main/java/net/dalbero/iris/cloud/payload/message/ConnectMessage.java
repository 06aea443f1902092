/*
 * Gson body of the __connect upstream request. messageName is fixed, the product key and device
 * name are set after construction, and data carries the app id and token.
 */
package net.dalbero.iris.cloud.payload.message;

import net.dalbero.iris.cloud.payload.data.ConnectData;

/**
 * Upstream message asking the IRIS server to accept the device's connection
 */
public class ConnectMessage {

    /**
     * Gson still writes a final field that has an initializer, so every serialised message names
     * its event.
     */
    private final String messageName = "__connect";

    private String productKey;

    private String deviceName;

    private final ConnectData data;

    public ConnectMessage(ConnectData data) {
        this.data = data;
    }

    public void setProductKey(String productKey) {
        this.productKey = productKey;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
