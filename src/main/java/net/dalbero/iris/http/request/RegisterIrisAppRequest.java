/*
 * Registers the app's device using the admin and app ids, the product key and secret, and the
 * device name. Any field left null is omitted by Gson's default serialisation.
 */
package net.dalbero.iris.http.request;

import net.dalbero.iris.http.request.extensible.BaseRequest;

/**
 * Request body of registering the device of an IRIS app
 */
public class RegisterIrisAppRequest extends BaseRequest {

    private Integer adminID;

    private Integer appID;

    /**
     * Being an int, isDebug is always sent, as 0 unless it is set.
     */
    private int isDebug;

    private String productKey;

    private String productSecret;

    private String deviceName;

    public void setAdminID(Integer adminID) {
        this.adminID = adminID;
    }

    public void setAppID(Integer appID) {
        this.appID = appID;
    }

    public void setIsDebug(int isDebug) {
        this.isDebug = isDebug;
    }

    public void setProductKey(String productKey) {
        this.productKey = productKey;
    }

    public void setProductSecret(String productSecret) {
        this.productSecret = productSecret;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
