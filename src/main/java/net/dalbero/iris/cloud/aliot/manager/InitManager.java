/*
 * Configures and starts the LinkKit SDK for one device, then handles what the cloud pushes down to
 * it. init keeps the AliotClient in the static mClient, which the shared push listener reads for
 * topic prefixes and forwarding. It fills LinkKitInitParams with the credentials, MQTT host and
 * thing-model settings, registers the listener, sets global MqttConfigure fields and starts init.
 * init's result is passed on to the caller's IAlinkCallback. Pushed messages are routed by topic
 * prefix: RRPC requests get a reply, broadcasts are dropped, and IRIS downstream messages go to
 * mClient.onCloudReceive. A failed connection triggers a delayed reconnect.
 */
package net.dalbero.iris.cloud.aliot.manager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.dm.api.DeviceInfo;
import com.aliyun.alink.dm.api.IoTApiClientConfig;
import com.aliyun.alink.linkkit.api.ILinkKitConnectListener;
import com.aliyun.alink.linkkit.api.IoTDMConfig;
import com.aliyun.alink.linkkit.api.IoTMqttClientConfig;
import com.aliyun.alink.linkkit.api.LinkKit;
import com.aliyun.alink.linkkit.api.LinkKitInitParams;
import com.aliyun.alink.linksdk.channel.core.persistent.PersistentNet;
import com.aliyun.alink.linksdk.channel.core.persistent.mqtt.MqttConfigure;
import com.aliyun.alink.linksdk.cmp.api.ConnectSDK;
import com.aliyun.alink.linksdk.cmp.connect.channel.MqttPublishRequest;
import com.aliyun.alink.linksdk.cmp.core.base.AMessage;
import com.aliyun.alink.linksdk.cmp.core.base.ARequest;
import com.aliyun.alink.linksdk.cmp.core.base.AResponse;
import com.aliyun.alink.linksdk.cmp.core.base.ConnectState;
import com.aliyun.alink.linksdk.cmp.core.listener.IConnectNotifyListener;
import com.aliyun.alink.linksdk.cmp.core.listener.IConnectSendListener;
import com.aliyun.alink.linksdk.tools.AError;

import java.util.HashMap;

import net.dalbero.iris.cloud.aliot.AliotClient;

/**
 * Alink initialization
 */
public class InitManager {

    private final static String LOG_TAG = InitManager.class.getSimpleName();
    /**
     * Set by init and read by notifyListener on every push, so init must run before any message
     * arrives; a later init replaces it for all pushes.
     */
    private static AliotClient mClient;

    public static void init(Context context,
                            AliotClient client,
                            String productKey ,
                            String deviceName ,
                            String deviceSecret ,
                            String productSecret ,

                            String deviceToken ,
                            String clientId,
                            String channelHost,

                            IAlinkCallback iAlinkCallback) {
        mClient = client;

        LinkKitInitParams params = new LinkKitInitParams();

        /**
         * 设置 DeviceInfo，其中包含设备认证基本信息
         */
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.productKey = productKey;
        deviceInfo.deviceName = deviceName;
        deviceInfo.deviceSecret = deviceSecret;
        deviceInfo.productSecret = productSecret;
        params.deviceInfo = deviceInfo;

        IoTApiClientConfig userData = new IoTApiClientConfig();
        params.connectConfig = userData;

        /**
         * 设置物模型初始化properties
         */
        params.propertyValues = new HashMap<>();

        // Built from the same product key, device name and secret stored in deviceInfo, so the
        // MQTT login and device identity stay consistent.
        IoTMqttClientConfig clientConfig = new IoTMqttClientConfig( params.deviceInfo.productKey, params.deviceInfo.deviceName,params.deviceInfo.deviceSecret);

        clientConfig.receiveOfflineMsg  = false;
        clientConfig.channelHost = channelHost;

        params.mqttClientConfig = clientConfig;

        IoTDMConfig ioTDMConfig = new IoTDMConfig();
        ioTDMConfig.enableThingModel = true; // 是否开启物模型功能
        ioTDMConfig.enableGateway = false; // 是否开启网关功能
        ioTDMConfig.enableLogPush = false;
        params.ioTDMConfig = ioTDMConfig;

        // Registering before init means the listener is already in place when init starts
        // connecting.
        LinkKit.getInstance().registerOnPushListener(notifyListener); /** 注册下行通道监听 **/

        // These are static fields, so they are global to the process; a second init overwrites the
        // values of the first.
        MqttConfigure.deviceToken = deviceToken;
        MqttConfigure.clientId = clientId;

        // init reports asynchronously; both outcomes are logged and then forwarded, so
        // iAlinkCallback must be non-null.
        LinkKit.getInstance().init(context, params,new ILinkKitConnectListener() {
            @Override
            public void onError(AError error) {
                /**
                 * 初始化错误，返回错误信息
                 */
                Log.d(LOG_TAG, "onError() called with: error = [" + getAErrorString(error) + "]");
                iAlinkCallback.onError(error);
            }

            @Override
            public void onInitDone(Object data) {
                Log.d(LOG_TAG, "onInitDone() called with: data = [" + data + "]");
                iAlinkCallback.onInitDone(data); /** 回调结果给调用者 **/
            }
        });
    }

    /**
     * A single static listener shared by every init call; it depends on mClient being set.
     */
    private static final IConnectNotifyListener notifyListener = new IConnectNotifyListener() {
        @Override
        public void onNotify(String connectId, String topic, AMessage aMessage) {
            // The payload is taken as a byte array and decoded with the platform default charset,
            // which is UTF-8 on Android.
            String messageText = new String((byte[]) aMessage.data);

            String fullDownStreamTopic = mClient.getFullDownStreamTopic();
            Log.d(LOG_TAG, "onNotify() called with: connectId = [" + connectId + "], topic = [" + topic + "], aMessage = [" + messageText + "]");
            // Each branch requires the persistent connection's id and a non-empty topic. Branches
            // are tested in order and the first match wins, so RRPC and broadcast topics are
            // handled before the IRIS prefix check. A message that matches none is only logged.
            if (ConnectSDK.getInstance().getPersistentConnectId().equals(connectId) && !TextUtils.isEmpty(topic)
                    && topic.startsWith("/ext/rrpc/")) {

                MqttPublishRequest request = new MqttPublishRequest();
                request.isRPC = false;
                request.topic = topic;
                // The leading slash yields an empty first element: "/ext/rrpc/77/x" splits into
                // "", "ext", "rrpc", "77", "x", so index 3 is "77".
                request.msgId = topic.split("/")[3];
                String rpcId = null; /** alink回包id和请求id相同 */
                try{
                    // If the body is not a JSON object, or its id cannot be read, the exception
                    // ends handling and no reply is sent.
                    rpcId = JSONObject.parseObject(messageText).getString("id");
                }catch (Exception ex){
                    Log.e(LOG_TAG , "parse alinkId failed, exit");
                    return;
                }
                // The reply echoes the request's id with code "200" and is published on the same
                // topic the request came in on.
                String payload = "{\"id\":\"" + rpcId
                        + "\", \"code\":\"200\",\"data\":{"
                        + "\"aa\":1"
                        + "} }";
                request.payloadObj = payload;
                // Empty callbacks: whether the reply was delivered is never checked or logged.
                LinkKit.getInstance().publish(request, new IConnectSendListener() {
                    @Override
                    public void onResponse(ARequest aRequest, AResponse aResponse) {
                    }

                    @Override
                    public void onFailure(ARequest aRequest, AError aError) {
                    }
                });
            } else if (ConnectSDK.getInstance().getPersistentConnectId().equals(connectId) && !TextUtils.isEmpty(topic)
                    && topic.startsWith("/sys/" + mClient.getProductKey() + "/" + mClient.getDeviceName() + "/rrpc/request/")) {
                MqttPublishRequest request = new MqttPublishRequest();
                request.isRPC = false;
                // For "/sys/pk/dn/rrpc/request/42" the reply topic becomes
                // "/sys/pk/dn/rrpc/response/42"; replace swaps every occurrence of "request" in
                // the string.
                request.topic = topic.replace("request", "response");
                // Continuing the example, the split gives "", "sys", "pk", "dn", "rrpc",
                // "request", "42", so index 6 is "42", which also becomes the reply's id.
                request.msgId = topic.split("/")[6];/** alink回包id和请求id相同 */
                String payload = "{\"id\":\"" + request.msgId
                        + "\", \"code\":\"200\",\"data\":{"
                        + "} }";
                request.payloadObj = payload;
                LinkKit.getInstance().publish(request, new IConnectSendListener() {
                    @Override
                    public void onResponse(ARequest aRequest, AResponse aResponse) {
                    }

                    @Override
                    public void onFailure(ARequest aRequest, AError aError) {
                    }
                });
            } else if (ConnectSDK.getInstance().getPersistentConnectId().equals(connectId) && !TextUtils.isEmpty(topic)
                    && topic.startsWith("/sys/" + mClient.getProductKey() + "/" + mClient.getDeviceName() + "/broadcast/request/")) {
                // Device-specific broadcast requests are logged and get no reply.
                Log.d(LOG_TAG, "received broadcast request topic : " + topic + ", ignore");
            } else if (ConnectSDK.getInstance().getPersistentConnectId().equals(connectId) && !TextUtils.isEmpty(topic)
                    && topic.startsWith("/broadcast/" + mClient.getProductKey())) {
                // Product-wide broadcasts are logged and dropped.
                Log.d(LOG_TAG, "received broadcast topic : " + topic + ", ignore");
            } else if (ConnectSDK.getInstance().getPersistentConnectId().equals(connectId) && !TextUtils.isEmpty(topic)
                    && topic.startsWith(fullDownStreamTopic)) /** 主要处理 IRIS 协议 **/ {
                Log.d(LOG_TAG, "received iris downstream topic : " + topic);
                // Only here does a message reach the client; the raw decoded text is passed on
                // unchanged.
                mClient.onCloudReceive(topic, messageText);
            }
        }

        @Override
        public boolean shouldHandle(String connectId, String topic) {
            // Accepting every push means all filtering happens in onNotify.
            return true;
        }

        @Override
        public void onConnectStateChange(String connectId, ConnectState connectState) {
            Log.d(LOG_TAG, "onConnectStateChange() called with: connectId = [" + connectId + "], connectState = [" + connectState + "]");
            // Only CONNECTFAIL triggers a retry. The five-second sleep blocks whichever thread
            // delivered this callback before reconnect is called. An interruption or an exception
            // from reconnect is logged, and the closing log line runs either way.
            if (connectState == ConnectState.CONNECTFAIL){
                try {
                    Thread.sleep(5000);
                    PersistentNet.getInstance().reconnect();
                }catch (Exception ex){
                    Log.d(LOG_TAG, "exception is " + ex);
                }
                Log.d(LOG_TAG, "onConnectStateChange() try to reconnect when connect failed");
            }
        }
    };


    /**
     * Returns null for a null error, otherwise the error's properties serialized as JSON by
     * fastjson for logging.
     */
    public static String getAErrorString(AError error){
        if (error == null){
            return null;
        }
        return JSONObject.toJSONString(error);
    }
}
