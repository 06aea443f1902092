/*
 * Parsed by Gson from the account JSON. clientId and deviceId have no getters, so
 * AliotClient.connectToCloud parses the same JSON again as MQTTConnInfo to get the client id.
 */
package net.dalbero.iris.model;

/**
 * The cloud account of a registered IRIS device: a device token means Aliot, none EMQX
 */
public class AliotAccount {

    private Integer id;

    private String productKey;

    private String deviceName;

    private String deviceSecret;

    private String deviceToken;

    private String alias;

    private String clientId;

    private String deviceId;

    public Integer getId() {
        return id;
    }

    public String getProductKey() {
        return productKey;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceSecret() {
        return deviceSecret;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public String getAlias() {
        return alias;
    }
}
