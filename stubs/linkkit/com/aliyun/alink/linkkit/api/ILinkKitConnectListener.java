/*
 * Stand-in for the Aliyun LinkKit SDK (not served by any registry): only the members that
 * InitManager and AliotClient call, working over Paho mqttv3.
 */
package com.aliyun.alink.linkkit.api;

import com.aliyun.alink.linksdk.tools.AError;

public interface ILinkKitConnectListener {
    void onError(AError error);

    void onInitDone(Object data);
}
