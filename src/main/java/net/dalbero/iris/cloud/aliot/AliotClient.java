/*
 * Connects the device to the IRIS server over Aliyun IoT through LinkKit and turns what arrives
 * into messages for the IrisService handler. The client is a lazily created singleton tied to the
 * service that was registered on the application at first use, so that service must be set before
 * getInstance is first called. connectToCloud parses the account and hands everything to
 * InitManager. The init callback then either marks the client connected and sets the service's
 * topics, or closes it and reports the failure to the service. Incoming payloads are dispatched by
 * event name, and outgoing ones are published without waiting for a result.
 */
package net.dalbero.iris.cloud.aliot;

import android.content.Context;
import android.util.Log;

import com.aliyun.alink.linkkit.api.LinkKit;
import com.aliyun.alink.linksdk.cmp.connect.channel.MqttPublishRequest;
import com.aliyun.alink.linksdk.cmp.core.base.ARequest;
import com.aliyun.alink.linksdk.cmp.core.base.AResponse;
import com.aliyun.alink.linksdk.cmp.core.listener.IConnectSendListener;
import com.aliyun.alink.linksdk.tools.AError;
import com.google.gson.Gson;

import net.dalbero.iris.IrisApplication;
import net.dalbero.iris.cloud.ICloudClient;
import net.dalbero.iris.cloud.aliot.manager.IAlinkCallback;
import net.dalbero.iris.cloud.aliot.manager.InitManager;
import net.dalbero.iris.cloud.payload.indication.extensible.Indication;
import net.dalbero.iris.model.AliotAccount;
import net.dalbero.iris.model.AppAuthInfo;
import net.dalbero.iris.model.EmitCode;
import net.dalbero.iris.model.MQTTConnInfo;
import net.dalbero.iris.service.IrisService;

/**
 * Process-wide connection to the IRIS server over Aliyun IoT, through LinkKit
 */
public class AliotClient implements ICloudClient {

    private static final String LOG_TAG = AliotClient.class.getSimpleName();

    /**
     * Becomes true only in onCloudOpen and false in onCloudClose; getConnected reports it.
     */
    private boolean mConnected = false;
    private String mDeviceSN = "default";
    /**
     * This class sets it to 1 only on a heartbeat response; resetting it is left to callers of
     * setHeartBeatFlag.
     */
    private int mHeartBeatFlag = 0;

    private String mProductKey;
    private String mDeviceName;

    private final IrisApplication mIrisApplication;
    private final IrisService mIrisService;
    private final IrisService.MessageHandler mIrisServiceMessageHandler;

    private static AliotClient mAliotClient;

    /**
     * The cast requires the application context, not an activity. The service and its handler are
     * captured once, so a background service that is still null here makes construction throw.
     */
    private AliotClient(Context context) {
        mIrisApplication = (IrisApplication) context;
        mIrisService = mIrisApplication.getBackgroundService();
        mIrisServiceMessageHandler = mIrisService.getMessageHandler();
    }

    /**
     * The context is used only on the first call; later calls return the same instance whatever
     * they pass.
     */
    public static AliotClient getInstance(Context context) {
        if (mAliotClient == null) {
            mAliotClient = new AliotClient(context);
        }
        return mAliotClient;
    }

    /**
     * connInfo is the JSON of the device's AliotAccount, and the product secret comes with the
     * service's Aliot credential; LinkKit connects to the
     * "aliot_channel_host" setting, else to the host and port of the app's MQTT address
     */
    @Override
    public void connectToCloud(String connInfo) {
        // The same JSON is read twice: as AliotAccount for the keys, secret and token, and as
        // MQTTConnInfo for the client id, which AliotAccount has no getter for.
        AliotAccount account = new Gson().fromJson(connInfo, AliotAccount.class);
        MQTTConnInfo mqttConnInfo = new Gson().fromJson(connInfo, MQTTConnInfo.class);
        // The product secret comes from the service's credential JSON, not from connInfo.
        MQTTConnInfo credential = new Gson().fromJson(mIrisService.getAliotCredential(), MQTTConnInfo.class);
        mProductKey = account.getProductKey();
        mDeviceName = account.getDeviceName();

        String channelHost = mIrisApplication.getSharedPreferences("CODE_COLLECTOR", Context.MODE_PRIVATE).getString(
                "aliot_channel_host", mIrisApplication.getMQTTAddress().replaceFirst("^tcp://", ""));
        Log.d(LOG_TAG, "try connecting to Aliot : " + channelHost);

        // Initialisation completes asynchronously, and mConnected stays false until onInitDone
        // calls onCloudOpen.
        InitManager.init(mIrisApplication, this, mProductKey, mDeviceName,
                account.getDeviceSecret(), credential.getProductSecret(),
                account.getDeviceToken(), mqttConnInfo.getClientId(), channelHost,
                new IAlinkCallback() {
                    @Override
                    public void onError(AError error) {
                        Log.w(LOG_TAG, "Aliot init failed");
                        // The client is marked disconnected before the failure is posted. The
                        // fallback test expects the service's reaction to that message to move the
                        // device onto EMQX.
                        onCloudClose();
                        mIrisServiceMessageHandler.postAliotConnectedMessage(false);
                    }

                    @Override
                    public void onInitDone(Object data) {
                        Log.i(LOG_TAG, "Aliot connected successfully");
                        onCloudOpen(data);
                    }
                });
    }

    @Override
    public void onCloudOpen(Object session) {
        mConnected = true;
        // Topics are set before status 1 is posted, so anything the service sends in response to
        // that status already has a topic.
        mIrisService.setUpstreamTopic(mProductKey, mDeviceName);
        mIrisService.setDownstreamTopic(mProductKey, mDeviceName);
        // Status 1 means the transport is up. Status 2 follows only when the server confirms with
        // __connected or a heartbeat response.
        mIrisServiceMessageHandler.postSocketMessage(1);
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
        Log.d(LOG_TAG, "send message to cloud, topic = " + topic + ", payload = " + message);
        MqttPublishRequest request = new MqttPublishRequest();
        // This is a plain publish, not an RPC, with the payload string sent as is.
        request.isRPC = false;
        request.topic = topic;
        request.payloadObj = message;
        // Nothing waits on the result: a success is ignored and a failure is only logged, so
        // callers get no sign that a message was lost.
        LinkKit.getInstance().publish(request, new IConnectSendListener() {
            @Override
            public void onResponse(ARequest aRequest, AResponse aResponse) {
            }

            @Override
            public void onFailure(ARequest aRequest, AError aError) {
                Log.w(LOG_TAG, "publish to " + topic + " failed");
            }
        });
    }

    /**
     * the IRIS events on the downstream topic, as EMQClient handles them
     */
    @Override
    public void onCloudReceive(String topic, String payload) {
        // A JSON null or empty payload parses to null and is dropped. Malformed JSON makes Gson
        // throw out of this method.
        Indication indication = new Gson().fromJson(payload, Indication.class);
        if (indication == null) {
            return;
        }
        String event = indication.getEventName();
        Log.d(LOG_TAG, "indication from IRIS Server received, event = " + event);
        // A payload without eventName gives a null event, and switching on null throws a
        // NullPointerException.
        switch (event) {
            case "__connected":
                // The content must be an integer string. Only 1 moves the status to 2, other
                // numbers are ignored, and non-numeric text throws.
                if (Integer.parseInt(indication.getContent()) == 1) {
                    mIrisServiceMessageHandler.postSocketMessage(2);
                }
                break;
            case "__disconnected":
                mIrisServiceMessageHandler.postSocketMessage(0);
                break;
            case "__hb_response":
                // A heartbeat response also restores status 2, so a link that dropped to 0
                // recovers without a new __connected.
                setHeartBeatFlag(1);
                mIrisServiceMessageHandler.postSocketMessage(2);
                break;
            case "__emit_code":
                mIrisServiceMessageHandler.postEmitCodeMessage(
                        new Gson().fromJson(indication.getContent(), EmitCode.class));
                break;
            default:
                Log.d(LOG_TAG, "invalid event received : " + event);
        }
    }

    @Override
    public Object getCloudSession() {
        // The session is LinkKit's own singleton rather than a stored object, which is why
        // setCloudSession has nothing to keep.
        return LinkKit.getInstance();
    }

    @Override
    public void setCloudSession(Object session) {
    }

    @Override
    public void setAppAuth(AppAuthInfo appAuthInfo) {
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

    /**
     * Meaningful only after onCloudOpen has had the service set its downstream topic.
     */
    public String getFullDownStreamTopic() {
        return mIrisService.getDownStreamTopic();
    }

    public String getProductKey() {
        return mProductKey;
    }

    public String getDeviceName() {
        return mDeviceName;
    }
}
