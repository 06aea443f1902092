/*
 * Connects the app to the IRIS MQTT broker through the Paho Android service and turns broker
 * traffic into messages for IrisService. One shared instance is built with the application context
 * and caches the service and its handler. connectToCloud parses the connection info, creates a
 * fresh session and connects asynchronously. Success leads to onCloudOpen, which gives the service
 * the topic names, subscribes to the downstream topic and posts 1 to the handler. Incoming
 * payloads on that topic are parsed in onCloudReceive into events that post to the handler or set
 * the heartbeat flag. sendToCloud publishes at QoS 0, and mConnected tracks the link state.
 */
package net.dalbero.iris.cloud.emq;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

import net.dalbero.iris.IrisApplication;
import net.dalbero.iris.cloud.ICloudClient;
import net.dalbero.iris.cloud.payload.indication.ConnectedIndication;
import net.dalbero.iris.cloud.payload.indication.extensible.Indication;
import net.dalbero.iris.model.AppAuthInfo;
import net.dalbero.iris.model.EmitCode;
import net.dalbero.iris.model.MQTTConnInfo;
import net.dalbero.iris.service.IrisService;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class EMQClient implements ICloudClient {

    private static final String LOG_TAG = EMQClient.class.getSimpleName();

    private MqttAndroidClient mSession = null;
    /**
     * Set true on a successful connect and cleared on connection loss, connect failure or an
     * exception thrown by connect.
     */
    private boolean mConnected = false;
    private String mDeviceSN = "default";
    /**
     * Set to 1 when a heartbeat response arrives; it stays 1 until setHeartBeatFlag is called
     * again.
     */
    private int mHeartBeatFlag = 0;

    private String mDownstreamTopic = null;
    private String mUpstreamTopic = null;

    private final IrisApplication mIrisApplication;
    private final IrisService mIrisService;
    private final IrisService.MessageHandler mIrisServiceMessageHandler;

    private static EMQClient mEMQClient;

    /**
     * The context must be the IrisApplication instance, otherwise the cast fails; its background
     * service must already exist, because the service and handler are captured once here.
     */
    private EMQClient(Context context) {
        mIrisApplication = (IrisApplication) context;
        mIrisService = mIrisApplication.getBackgroundService();
        mIrisServiceMessageHandler = mIrisService.getMessageHandler();

        // runtime 0 selects the development topics
        if (IrisApplication.runtime == 0) {
            mDownstreamTopic = "iris_app_downstream_dev";
            mUpstreamTopic = "iris_app_upstream_dev";
        } else {
            mDownstreamTopic = "iris_app_downstream";
            mUpstreamTopic = "iris_app_upstream";
        }
    }

    /**
     * Lazily creates the single instance; the context passed on later calls is ignored.
     */
    public static EMQClient getInstance(Context context) {
        if (mEMQClient == null) {
            mEMQClient = new EMQClient(context);
        }
        return mEMQClient;
    }

    @Override
    public void connectToCloud(String connInfo) {
        // connInfo is JSON holding the client id, device id and device secret used below.
        MQTTConnInfo mqttConnInfo = new Gson().fromJson(connInfo, MQTTConnInfo.class);

        Log.d(LOG_TAG, "try connecting to MQTT server : " + mIrisApplication.getMQTTAddress());

        // Each call builds a new session and callback, replacing the field. The session before
        // shares its connection in the MqttService, so it is only unbound, not closed.
        if (mSession != null) {
            mSession.unregisterResources();
        }
        mSession = new MqttAndroidClient(mIrisApplication,
                mIrisApplication.getMQTTAddress(),
                mqttConnInfo.getClientId());
        mSession.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                Log.w(LOG_TAG, "MQTT connection lost, cause = ");
                // Only messages whose topic starts with the service's downstream topic are decoded
                // as UTF-8 and handled; anything else is dropped.
                cause.printStackTrace();
                onCloudClose();
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                Log.d(LOG_TAG, "onCloudReceive, topic = " + topic);
                if (topic != null && topic.startsWith(mIrisService.getDownStreamTopic())) {
                    onCloudReceive(topic, new String(message.getPayload(), StandardCharsets.UTF_8));
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {

            }
        });

        MqttConnectOptions options = new MqttConnectOptions();
        // The broker authenticates with the device id as user name and the device secret as
        // password.
        options.setUserName(mqttConnInfo.getDeviceId());
        options.setPassword(mqttConnInfo.getDeviceSecret().toCharArray());

        try {
            // The connect runs asynchronously; its result arrives in the listener, while
            // exceptions thrown synchronously by connect are caught below and treated as a close.
            mSession.connect(options, EMQClient.this, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.i(LOG_TAG, "MQTT connected successfully");
                    mConnected = true;
                    onCloudOpen(this);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.i(LOG_TAG, "MQTT connect failed");
                    exception.printStackTrace();
                    onCloudClose();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            onCloudClose();
        }
    }

    @Override
    public void onCloudOpen(Object session) {
        // Topics are handed to the service before subscribing, because subscribeTopic and
        // messageArrived read the downstream topic back from the service.
        mConnected = true;
        mIrisService.setUpstreamTopic(mUpstreamTopic);
        mIrisService.setDownstreamTopic(mDownstreamTopic);
        subscribeTopic();

        if (mIrisServiceMessageHandler != null) {
            // The handler receives 1 once the broker link is up; 2 is posted later when the server
            // confirms or answers a heartbeat.
            mIrisServiceMessageHandler.postSocketMessage(1);
        }
    }

    @Override
    public void cloudClose() {

    }

    @Override
    public void onCloudClose() {
        mConnected = false;
    }

    @Override
    public void onCloudError() {
    }

    @Override
    public void sendToCloud(String topic, String message) {
        Log.d(LOG_TAG, "send message to cloud, topic = " +
                topic + ", payload = " + message);

        MqttMessage msg = new MqttMessage();
        // QoS 0 sends once with no delivery acknowledgement. The payload uses the platform default
        // charset, UTF-8 on Android. Publish errors are printed and not passed to the caller.
        msg.setQos(0);
        msg.setPayload(message.getBytes());
        try {
            mSession.publish(topic, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCloudReceive(String topic, String payload) {
        // Gson returns null for an empty payload, and the null check then skips it.
        Indication indication = new Gson().fromJson(payload, Indication.class);



        if (indication != null) {

            String event = indication.getEventName();


            Log.d(LOG_TAG, "indication from IRIS Server received, event = " + event);

            switch (event) {
                case "__connected":
                    ConnectedIndication connectedIndication =
                            new Gson().fromJson(payload, ConnectedIndication.class);
                    // Only content that parses as 1 posts 2; any other number posts nothing.
                    if (Integer.parseInt(connectedIndication.getContent()) == 1) {
                        if (mIrisServiceMessageHandler != null) {
                            mIrisServiceMessageHandler.postSocketMessage(2);
                        }
                    }
                    break;
                case "__disconnected":

                    if (mIrisServiceMessageHandler != null) {
                        mIrisServiceMessageHandler.postSocketMessage(0);
                    }

                    break;
                case "__hb_response":
                    // A heartbeat reply both marks the flag and posts 2, the same value as a
                    // confirmed connection.
                    setHeartBeatFlag(1);

                    if (mIrisServiceMessageHandler != null) {
                        mIrisServiceMessageHandler.postSocketMessage(2);
                    }

                    break;
                case "__emit_code":
                    // The indication's content is itself JSON and is parsed a second time into an
                    // EmitCode.
                    EmitCode code =
                            new Gson().fromJson(indication.getContent(), EmitCode.class);
                    if (mIrisServiceMessageHandler != null) {
                        mIrisServiceMessageHandler.postEmitCodeMessage(code);

                    }
                    break;
                default:
                    // Unknown event names are logged and otherwise ignored.
                    Log.d(LOG_TAG, "invalid event received : " + event);
            }
        }
    }

    @Override
    public Object getCloudSession() {
        // Null until connectToCloud has run, after which it is the latest session created.
        return mSession;
    }

    @Override
    public void setCloudSession(Object session) {
        // APP现场不需要实现这个方法
    }

    @Override
    public void setAppAuth(AppAuthInfo appAuthInfo) {
        // APP现场不需要实现这个方法
    }

    @Override
    public int getHeartBeatFlag() {
        return mHeartBeatFlag;
    }

    @Override
    public void setHeartBeatFlag(int heartBeatFlag) {
        mHeartBeatFlag = heartBeatFlag;
    }

    @Override
    public String getDeviceSN() {
        return mDeviceSN;
    }

    @Override
    public void setDeviceSN(String deviceSN) {
        mDeviceSN = deviceSN;
    }

    @Override
    public boolean getConnected() {
        return mConnected;
    }

    private void subscribeTopic() {
        try {
            // The topic is read from the service, which onCloudOpen has just updated, and it is
            // subscribed at QoS 0. The result is only logged.
            final String subTopic = mIrisService.getDownStreamTopic();
            Log.d(LOG_TAG, "ready to subscribe topic : " + subTopic);

            mSession.subscribe(subTopic, 0, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.d(LOG_TAG, "subscribe topic " + subTopic + " successfully");
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.d(LOG_TAG, "subscribe topic " + subTopic + " failed");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both getters return the service's current topics, not this class's fields, so they reflect
     * whatever the service holds.
     */
    public String getFullDownStreamTopic() {
        return mIrisService.getDownStreamTopic();
    }

    public String getFullUpstreamTopic() {
        return mIrisService.getUpstreamTopic();
    }
}
