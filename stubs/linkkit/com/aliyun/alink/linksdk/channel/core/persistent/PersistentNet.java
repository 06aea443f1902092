/*
 * Stand-in for the Aliyun LinkKit SDK (not served by any registry): only the members that
 * InitManager and AliotClient call, working over Paho mqttv3.
 */
package com.aliyun.alink.linksdk.channel.core.persistent;

import com.aliyun.alink.linkkit.api.IoTMqttClientConfig;
import com.aliyun.alink.linksdk.channel.core.persistent.mqtt.MqttConfigure;
import com.aliyun.alink.linksdk.cmp.api.ConnectSDK;
import com.aliyun.alink.linksdk.cmp.connect.channel.MqttPublishRequest;
import com.aliyun.alink.linksdk.cmp.core.base.AMessage;
import com.aliyun.alink.linksdk.cmp.core.base.AResponse;
import com.aliyun.alink.linksdk.cmp.core.base.ConnectState;
import com.aliyun.alink.linksdk.cmp.core.listener.IConnectNotifyListener;
import com.aliyun.alink.linksdk.cmp.core.listener.IConnectSendListener;
import com.aliyun.alink.linksdk.tools.AError;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The persistent MQTT channel of the device: one Paho connection. Like the IoT platform, it
 * does not hand the device back what the device itself published.
 */
public class PersistentNet {
    private static final PersistentNet INSTANCE = new PersistentNet();

    private final List<IConnectNotifyListener> listeners = new CopyOnWriteArrayList<>();
    private final Set<String> published = ConcurrentHashMap.newKeySet();
    private MqttAsyncClient client;
    private String[] topics;
    private volatile boolean subscribed;

    public static PersistentNet getInstance() {
        return INSTANCE;
    }

    public void addListener(IConnectNotifyListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Connects to tcp://channelHost as the device (user "deviceName&productKey") and subscribes
     * to the topics the IoT platform delivers to it.
     */
    public synchronized void connect(IoTMqttClientConfig config) throws MqttException {
        if (client != null) {
            client.close(true);
        }
        subscribed = false;
        String clientId = MqttConfigure.clientId != null ? MqttConfigure.clientId
                : config.productKey + "." + config.deviceName;
        // The connection is plain TCP with the bare client id, while the LinkKit SDK connects over
        // TLS and adds its securemode and sign parameters to the client id.
        client = new MqttAsyncClient("tcp://" + config.channelHost, clientId, new MemoryPersistence());
        client.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                if (subscribed) {
                    subscribe();
                }
            }

            @Override
            public void connectionLost(Throwable cause) {
                new Thread(() -> {
                    for (IConnectNotifyListener listener : listeners) {
                        listener.onConnectStateChange(ConnectSDK.getInstance().getPersistentConnectId(),
                                ConnectState.CONNECTFAIL);
                    }
                }).start();
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                if (published.remove(topic + "\n" + new String(message.getPayload(), StandardCharsets.UTF_8))) {
                    return;
                }
                String connectId = ConnectSDK.getInstance().getPersistentConnectId();
                for (IConnectNotifyListener listener : listeners) {
                    if (listener.shouldHandle(connectId, topic)) {
                        listener.onNotify(connectId, topic, new AMessage(message.getPayload()));
                    }
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(!config.receiveOfflineMsg);
        options.setUserName(config.deviceName + "&" + config.productKey);
        // The secret itself is the password here, while the LinkKit SDK sends an HMAC signature
        // made with the device secret and sends the token as it is only in the deviceToken case.
        String password = MqttConfigure.deviceToken != null ? MqttConfigure.deviceToken : config.deviceSecret;
        if (password != null) {
            options.setPassword(password.toCharArray());
        }
        client.connect(options).waitForCompletion(10000);
        String device = "/" + config.productKey + "/" + config.deviceName;
        topics = new String[]{"/sys" + device + "/#", "/ext/rrpc/#", device + "/user/#",
                "/broadcast/" + config.productKey + "/#"};
        subscribe().waitForCompletion(10000);
        subscribed = true;
    }

    private IMqttToken subscribe() {
        try {
            return client.subscribe(topics, new int[]{0, 0, 0, 0});
        } catch (MqttException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void reconnect() throws MqttException {
        client.reconnect();
    }

    public void publish(MqttPublishRequest request, IConnectSendListener listener) {
        try {
            String text = String.valueOf(request.payloadObj);
            published.add(request.topic + "\n" + text);
            byte[] payload = text.getBytes(StandardCharsets.UTF_8);
            client.publish(request.topic, payload, 0, false, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    listener.onResponse(request, new AResponse());
                }

                @Override
                public void onFailure(IMqttToken token, Throwable exception) {
                    listener.onFailure(request, new AError(-1, String.valueOf(exception)));
                }
            });
        } catch (Exception e) {
            listener.onFailure(request, new AError(-1, String.valueOf(e)));
        }
    }
}
