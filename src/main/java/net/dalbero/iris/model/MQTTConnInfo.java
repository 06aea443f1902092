/*
 * Gson reads this from more than one JSON source. AliotClient takes only clientId from the account
 * JSON and only productSecret from the service's credential. An instance may therefore have only
 * some fields set, with the rest null.
 */
package net.dalbero.iris.model;

/**
 * MQTT credential: the product and device names, and the client id, user name (device id)
 * and password (device secret) of the connection
 */
public class MQTTConnInfo {

    private String clientId;

    private String deviceId;

    private String deviceSecret;

    private String productKey;

    private String productSecret;

    private String deviceName;

    public String getClientId() {
        return clientId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceSecret() {
        return deviceSecret;
    }

    public String getProductKey() {
        return productKey;
    }

    public String getProductSecret() {
        return productSecret;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
