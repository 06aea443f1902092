/*
 * Stand-in for the Aliyun LinkKit SDK (not served by any registry): only the members that
 * InitManager and AliotClient call, working over Paho mqttv3.
 */
package com.aliyun.alink.linksdk.cmp.api;

public class ConnectSDK {
    private static final ConnectSDK INSTANCE = new ConnectSDK();

    public static ConnectSDK getInstance() {
        return INSTANCE;
    }

    /** the id with which pushes of the persistent channel arrive */
    public String getPersistentConnectId() {
        return "LINK_PERSISTENT";
    }
}
