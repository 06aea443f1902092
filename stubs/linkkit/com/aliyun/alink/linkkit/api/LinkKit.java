/*
 * Stand-in for the Aliyun LinkKit SDK (not served by any registry): only the members that
 * InitManager and AliotClient call, working over Paho mqttv3.
 */
package com.aliyun.alink.linkkit.api;

import android.content.Context;

import com.aliyun.alink.linksdk.channel.core.persistent.PersistentNet;
import com.aliyun.alink.linksdk.cmp.connect.channel.MqttPublishRequest;
import com.aliyun.alink.linksdk.cmp.core.listener.IConnectNotifyListener;
import com.aliyun.alink.linksdk.cmp.core.listener.IConnectSendListener;
import com.aliyun.alink.linksdk.tools.AError;

import org.eclipse.paho.client.mqttv3.MqttException;

public class LinkKit {
    private static final LinkKit INSTANCE = new LinkKit();

    public static LinkKit getInstance() {
        return INSTANCE;
    }

    public void registerOnPushListener(IConnectNotifyListener listener) {
        PersistentNet.getInstance().addListener(listener);
    }

    /** Connects the persistent channel, then reports onInitDone, or onError for any failure. */
    public void init(Context context, LinkKitInitParams params, ILinkKitConnectListener listener) {
        try {
            // Only mqttClientConfig is read here, while the LinkKit SDK also takes the device's
            // keys from deviceInfo and sets up the thing model from ioTDMConfig.
            PersistentNet.getInstance().connect(params.mqttClientConfig);
            listener.onInitDone(null);
        } catch (MqttException e) {
            listener.onError(new AError(e.getReasonCode(), String.valueOf(e.getMessage())));
        } catch (RuntimeException e) {
            listener.onError(new AError(-1, String.valueOf(e)));
        }
    }

    public void publish(MqttPublishRequest request, IConnectSendListener listener) {
        PersistentNet.getInstance().publish(request, listener);
    }
}
