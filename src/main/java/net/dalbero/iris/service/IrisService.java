/*
 * Keeps a background service that signs the app in, gets cloud credentials, registers this device
 * and then keeps it connected to one of two cloud clients. Received infrared codes are replayed
 * through the phone's IR emitter, and collected codes are sent to the web API. Network calls run
 * on short-lived threads, and their callbacks store results in fields. The callbacks then post
 * numbered commands to MessageHandler, so each next step runs on the thread that created the
 * handler. The chain goes: sign-in (4), credential ready (5), app registered (6), then connection
 * choice. Socket-status (7), emit-code (8) and cloud-connected (9) commands drive the connection,
 * heartbeat and emitting.
 */
package net.dalbero.iris.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.ConsumerIrManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

import net.dalbero.iris.IrisApplication;
import net.dalbero.iris.R;
import net.dalbero.iris.cloud.ICloudClient;
import net.dalbero.iris.cloud.aliot.AliotClient;
import net.dalbero.iris.cloud.emq.EMQClient;
import net.dalbero.iris.cloud.payload.data.ConnectData;
import net.dalbero.iris.cloud.payload.message.ConnectMessage;
import net.dalbero.iris.cloud.payload.message.HeartBeatMessage;
import net.dalbero.iris.http.WebAPICallbacks;
import net.dalbero.iris.http.WebApi;
import net.dalbero.iris.model.AliotAccount;
import net.dalbero.iris.model.AppAuthInfo;
import net.dalbero.iris.model.EmitCode;
import net.dalbero.iris.model.IRCode;
import net.dalbero.iris.model.MQTTConnInfo;
import net.dalbero.iris.model.UserApp;
import net.dalbero.iris.receiver.IrisReceiver;
import net.dalbero.iris.utils.FileUtils;
import net.dalbero.iris.utils.ToastUtils;
import net.dalbero.iris.utils.VeDate;

/**
 * Dalbero service running in background
 */
public class IrisService extends Service {
    /**
     * Delay in milliseconds that the heartbeat thread sleeps before each heartbeat, so one
     * heartbeat is sent per minute while the socket status is 2.
     */
    private static final int HEART_BEAT_INTERVAL = 60000;
    /**
     * Notification id passed to startForeground; it identifies the ongoing service notification.
     */
    private static final int ID_SERVICE = 1300;
    private static final String LOG_TAG = "IrisService";
    /**
     * Pause in milliseconds between connection checks in the EMQX reconnect loop, and after the
     * single Aliot attempt.
     */
    private static final int RECONNECT_INTERVAL = 1000;

    /**
     * Set in onCreate from getApplication(); it supplies the feature flags, the shared web API and
     * the context for the cloud clients.
     */
    private IrisApplication mApplication;

    /**
     * Created in onCreate with no Looper argument, so its messages are handled on the thread that
     * ran onCreate, not on the network threads that post to it.
     */
    private MessageHandler mMessageHandler;

    private IrisReceiver mDalberoReceiver;

    /**
     * App id and token copied out of the sign-in message (command 4); they authenticate the
     * credential request and the cloud clients.
     */
    private Integer mId;
    private String mToken;
    private UserApp mUserApp;

    /**
     * Raw JSON credential stored by the credential callback and parsed as MQTTConnInfo when
     * command 5 arrives.
     */
    private String mAliotCredential;

    /**
     * Last socket status seen by onWebSocketConnectionChanged; the heartbeat thread only sends
     * while this equals 2.
     */
    private int mWSConnected;
    /**
     * Guards against starting a second heartbeat thread; the thread resets it to false in its
     * finally block when it ends.
     */
    private Boolean mHeartBeatThreadStarted = false;
    private Thread mHeartBeatThread = null;
    /**
     * The single running EMQX reconnect loop; a new loop interrupts the old one before replacing
     * it.
     */
    private Thread mReconnectThread = null;

    private String mUpstreamTopic = null;
    private String mDownstreamTopic = null;
    private String mProductKey = null;
    private String mProductSecret = null;
    private String mDeviceName = null;
    private String mDeviceAlias = null;

    /**
     * Key sent with the credential request, chosen in onCreate from IrisApplication.runtime.
     */
    private String mCredentialKey = null;

    /**
     * Account returned by app registration; it is serialized to JSON as the connection string for
     * the cloud client, and its id is required before codes can be collected.
     */
    private AliotAccount mAliotAccount = null;

    /**
     * The active cloud client; it is replaced whenever a connection attempt switches between Aliot
     * and EMQX.
     */
    private ICloudClient mCloudClient = null;

    /**
     * Last code received through command 8, kept so other components can read it after the
     * EMIT_EVENT broadcast.
     */
    private EmitCode mCurrentEmitCode;

    private final WebApi mWebAPI = WebApi.getInstance();

    public Integer getId() {
        return mId;
    }

    public String getToken() {
        return mToken;
    }

    public UserApp getUserApp() {
        return mUserApp;
    }

    public String getUpstreamTopic() {
        return mUpstreamTopic;
    }

    public String getDownStreamTopic() {
        return mDownstreamTopic;
    }

    /**
     * Makes one connection attempt on a new thread, only when the client reports it is not
     * connected. If the client later reports failure through command 9, onAliotConnected falls
     * back to EMQX.
     */
    private void tryConnectToAliot(int appId, String appToken, String alias) {
        mCloudClient = AliotClient.getInstance(mApplication);
        mCloudClient.setDeviceSN(alias);
        mCloudClient.setAppAuth(new AppAuthInfo(appId, appToken));
        // The account is serialized here, on the calling thread, so the worker uses a fixed
        // snapshot of mAliotAccount.
        final String wsString = new Gson().toJson(mAliotAccount);
        new Thread() {
            @Override
            public void run() {
                Log.i(LOG_TAG, "running thread to connecting to Aliot");
                try {
                    if (!mCloudClient.getConnected()) {
                        mCloudClient.connectToCloud(wsString);
                    }
                    Thread.sleep(RECONNECT_INTERVAL);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }.start();
    }

    /**
     * Configures the EMQX client and starts a loop that checks the connection once per
     * RECONNECT_INTERVAL and reconnects whenever it has dropped.
     */
    private void tryConnectToEMQX(int appId, String appToken, String alias) {
        mCloudClient = EMQClient.getInstance(mApplication);
        mCloudClient.setDeviceSN(alias);
        mCloudClient.setAppAuth(new AppAuthInfo(appId, appToken));

        final String wsString = new Gson().toJson(mAliotAccount);
        // Interrupting the old loop keeps only one reconnect thread polling the shared client; the
        // old loop returns when its sleep is interrupted.
        if (mReconnectThread != null) {
            mReconnectThread.interrupt();
        }
        mReconnectThread = new Thread() {
            @Override
            public void run() {
                Log.i(LOG_TAG, "running thread to connecting to EMQX");
                while (true) {
                    try {
                        if (!mCloudClient.getConnected()) {
                            mCloudClient.connectToCloud(wsString);
                        }
                        Thread.sleep(RECONNECT_INTERVAL);
                    } catch (InterruptedException e) {
                        // An interrupt from a newer tryConnectToEMQX call or from onDestroy ends
                        // the loop here.
                        return;
                    }
                }
            }
        };
        mReconnectThread.start();
    }

    /**
     * Chooses the cloud back end from the registered account: a non-empty device token selects
     * Aliot, and a null or empty one selects EMQX. Both get an alias such as "Kitchen
     * (dev_1a2b3c4d_42)", built from the alias and the device name.
     */
    private void iotConnect(AliotAccount aliotAccount) {
        String deviceToken = aliotAccount.getDeviceToken();
        String deviceSecret = aliotAccount.getDeviceSecret();

        String alias = mDeviceAlias + " (" + mDeviceName + ")";

        Log.d(LOG_TAG, "connectToCloud with aliotAccount(" + aliotAccount.getId() + "): " +
                "productKey = " + aliotAccount.getProductKey() +
                ", deviceName = " + aliotAccount.getDeviceName()
        );

        // connect to Aliot
        if (deviceToken != null && !deviceToken.isEmpty()) {

            Log.d(LOG_TAG, "deviceToken is valid, connect to Aliot");
            tryConnectToAliot(mId, mToken, alias);

        } else {

            Log.d(LOG_TAG, "deviceToken is not valid, connect to EMQX");
            tryConnectToEMQX(mId, mToken, alias);
        }
    }

    public ICloudClient getCloudClient() {
        return mCloudClient;
    }

    /**
     * Builds the publish topic from the product key and device name and stores both for the
     * one-argument overload. For example, with productKey "pk", deviceName "dev" and runtime 0,
     * the topic is "/pk/dev/user/iris_app_upstream_dev"; any other runtime drops the "_dev"
     * suffix.
     */
    public void setUpstreamTopic(String productKey, String deviceName) {
        mProductKey = productKey;
        mDeviceName = deviceName;
        if (IrisApplication.runtime == 0) {
            mUpstreamTopic = "/" + productKey + "/" + deviceName +
                    "/user/" + "iris_app_upstream_dev";
        } else {
            mUpstreamTopic = "/" + productKey + "/" + deviceName +
                    "/user/" + "iris_app_upstream";
        }
    }

    /**
     * Reuses the product key and device name stored earlier, so it gives a full topic only after
     * they have been set, for example by the two-argument overload or by handleCredentialReady.
     */
    public void setUpstreamTopic(String pubTopic) {
        mUpstreamTopic = "/" + mProductKey + "/" + mDeviceName +
                "/user/" + pubTopic;
    }

    /**
     * Builds the subscribe topic the same way as the upstream one, for example
     * "/pk/dev/user/iris_app_downstream_dev" when runtime is 0. It also overwrites the stored
     * product key and device name.
     */
    public void setDownstreamTopic(String productKey, String deviceName) {
        mProductKey = productKey;
        mDeviceName = deviceName;
        if (IrisApplication.runtime == 0) {
            mDownstreamTopic = "/" + productKey + "/" + deviceName +
                    "/user/" + "iris_app_downstream_dev";
        } else {
            mDownstreamTopic = "/" + productKey + "/" + deviceName +
                    "/user/" + "iris_app_downstream";
        }
    }

    /**
     * Like the upstream overload, it depends on mProductKey and mDeviceName having been set
     * earlier.
     */
    public void setDownstreamTopic(String subTopic) {
        mDownstreamTopic = "/" + mProductKey + "/" + mDeviceName +
                "/user/" + subTopic;
    }

    public String getAliotCredential() {
        return mAliotCredential;
    }

    /**
     * Static, so the last reported socket status is shared by all instances and survives until the
     * process ends; it is written only by onWebSocketConnectionChanged.
     */
    private static int mEmitterSocketStatus;
    public Integer getEmitterSocketStatus() {
        try {
            Log.d(LOG_TAG, "getEmitterSocketStatus : " + mEmitterSocketStatus);
            return mEmitterSocketStatus;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public EmitCode getCurrentEmitCode() {
        return mCurrentEmitCode;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(LOG_TAG, "IrisService onCreate");
        String channelId = null;

        // A runtime of 1 selects the release credential key; every other value selects the
        // development key.
        if (1 == IrisApplication.runtime) {
            mCredentialKey = "aliot_iris_app_rel";
        } else {
            mCredentialKey = "aliot_iris_app_dev";
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("net.dalbero.IR_SEND");
        mDalberoReceiver = new IrisReceiver();

        // From Android O onward the three-argument overload registers the IR_SEND receiver with an
        // explicit exported flag; older versions use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            registerReceiver(mDalberoReceiver, intentFilter, RECEIVER_EXPORTED);
        }
        else {
            registerReceiver(mDalberoReceiver, intentFilter);
        }

        // On O and later the service must post a notification through a channel before it can run
        // in the foreground, so the channel is created first.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                channelId = createNotificationChannel(manager);
            }

            Notification notification = null;
            Notification.Builder builder = null;
            if (channelId != null) {
                builder = new Notification.Builder(this, channelId);
            }

            if (builder != null) {
                notification = builder.setOngoing(true)
                    .setSmallIcon(R.mipmap.cc_icon)
                    .setCategory(Notification.CATEGORY_SERVICE)
                        .setContentTitle(getString(R.string.notification_title))
                        .setContentText(getString(R.string.notification_text))
                        .build();
            }

            startForeground(ID_SERVICE, notification);
        }

        mMessageHandler = new MessageHandler();
        // The application reference must be set before the sign-in thread starts, because the
        // callback chain that follows reads it.
        mApplication = (IrisApplication) getApplication();

        Log.d(LOG_TAG, "IrisService set itself as background service");
        mApplication.setBackgroundService(this);

        SharedPreferences sharedPreferences = this.getSharedPreferences("CODE_COLLECTOR", Context.MODE_PRIVATE);
        // An admin id of -1 and a null token mean no admin has signed in; they are still passed to
        // appSignIn.
        final int adminId = sharedPreferences.getInt("admin_id", -1);
        final String token = sharedPreferences.getString("admin_token", null);

        // Sign-in runs off the calling thread. Success reaches mSignInCallback, which stores the
        // UserApp and posts command 4 to start the connection chain.
        new Thread() {
            @Override
            public void run() {
                Log.d(LOG_TAG, "start APP signIn process, adminId = " + adminId);
                mWebAPI.appSignIn(IrisService.this, adminId, token, mSignInCallback);
            }
        }.start();
    }

    /**
     * Interrupts both worker threads. The reconnect loop returns when interrupted, and the
     * heartbeat thread ends through its catch and finally blocks.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(LOG_TAG, "IrisService destroy");
        unregisterReceiver(mDalberoReceiver);
        if (mReconnectThread != null) {
            mReconnectThread.interrupt();
        }
        if (mHeartBeatThread != null) {
            mHeartBeatThread.interrupt();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LOG_TAG, "IrisService onStartCommand");
        // Codes are collected only when the collector feature is on. The intent must also be
        // non-null, which it is not when the system restarts a sticky service without redelivering
        // an intent.
        if (mApplication.getFeatureCollector() && intent != null) {
            String deviceText = intent.getStringExtra("DeviceType");
            String code = intent.getStringExtra("IrCode");
            String key = intent.getStringExtra("Key");

            SharedPreferences sharedPreferences = this.getSharedPreferences("CODE_COLLECTOR", Context.MODE_PRIVATE);
            final int adminId = sharedPreferences.getInt("admin_id", -1);
            final String token = sharedPreferences.getString("admin_token", null);

            collectCode(deviceText, key, code, adminId, token);
        }

        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // repeats the sign-in chain.
        return Service.START_STICKY;
    }

    /**
     * Called from the sign-in callback on the worker thread. Posting command 4 moves the rest of
     * the chain onto the handler's thread.
     */
    public void onAppSignedIn() {
        if (mUserApp != null) {
            Log.d(LOG_TAG, "signIn successfully : " + mUserApp.getId());
            mMessageHandler.postSignedInMessage(mUserApp.getId(), mUserApp.getToken());
        } else {
            Log.w(LOG_TAG, "Iris App level signIn failed");
        }
    }

    public MessageHandler getMessageHandler() {
        return mMessageHandler;
    }

    public void sendSocketConnectionNotification(int status) {
        getMessageHandler().postSocketMessage(status);
    }

    public void sendEmitCodeNotification(EmitCode emitCode) {
        getMessageHandler().postEmitCodeMessage(emitCode);
    }

    /**
     * The channel is created with IMPORTANCE_HIGH and then lowered to IMPORTANCE_NONE before
     * registration, so it is registered at IMPORTANCE_NONE. The channel id is returned for the
     * notification builder.
     */
    private String createNotificationChannel(NotificationManager manager){
        String channelID = "IRISServiceChannelID";
        String channelNm  = "IRIS Service";
        NotificationChannel notificationChannel = new NotificationChannel(channelID, channelNm , NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setImportance(NotificationManager.IMPORTANCE_NONE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(notificationChannel);
        return channelID;
    }

    /**
     * A missing admin_type is read as 2, which fails the check, so only types 0 and 1 continue to
     * the credential request when the emitter feature is on. Any other case only shows a toast,
     * and the chain stops there.
     */
    private void handleAppSignedIn(int appSignedInId, String appSignedInToken) {
        Log.d(LOG_TAG, "handleAppSignedIn called, then prepare cloud connection credential");
        int adminType = this.getSharedPreferences("CODE_COLLECTOR", Context.MODE_PRIVATE).
                getInt("admin_type", 2);

        if (mApplication.getFeatureEmitter() && adminType <= 1) {
            prepareCloudConnection(appSignedInId, appSignedInToken, this);
        } else {
            ToastUtils.showToast(this, getString(R.string.service_not_start));
        }
    }

    /**
     * Pulls the product key, product secret and device name out of the credential JSON;
     * registerIrisApp then turns the device name into a per-device name.
     */
    private void handleCredentialReady(String credential) {

        Log.d(LOG_TAG, "handleCredentialReady called, then prepare account");
        MQTTConnInfo mqttConnInfo = new Gson().fromJson(credential, MQTTConnInfo.class);
        mProductKey = mqttConnInfo.getProductKey();
        mProductSecret = mqttConnInfo.getProductSecret();
        mDeviceName = mqttConnInfo.getDeviceName();

        registerIrisApp();
    }

    /**
     * Falls back to the device name when the account has no alias, so the connection alias is
     * never built from a null alias.
     */
    private void handleIrisAppRegistered(AliotAccount aliotAccount) {
        String deviceAlias = aliotAccount.getAlias();
        if (deviceAlias == null || deviceAlias.isEmpty()) {
            mDeviceAlias = mDeviceName;
        } else {
            mDeviceAlias = deviceAlias;
        }
        iotConnect(aliotAccount);
    }

    /**
     * Also called again when the socket reports status 0, so a dropped connection repeats the
     * credential, registration and connect steps. The admin id and token are read from
     * preferences, while the app id and token come from the caller.
     */
    private void prepareCloudConnection(int appId, String appToken, Context context) {

        SharedPreferences sharedPreferences = this.getSharedPreferences("CODE_COLLECTOR", Context.MODE_PRIVATE);
        final int signedId = sharedPreferences.getInt("admin_id", -1);
        final String signedToken = sharedPreferences.getString("admin_token", null);
        new Thread() {
            @Override
            public void run() {
                mWebAPI.getCredential(signedId, signedToken, appId, appToken, mCredentialKey,
                        mGetCredentialCallback);
            }
        }.start();
    }

    /**
     * Finds a device id cached for this user name and server address, or creates and stores one.
     * It then registers the suffixed device name with the web API on a worker thread; success
     * posts command 6.
     */
    private void registerIrisApp() {

        SharedPreferences sharedPreferences = this.getSharedPreferences("CODE_COLLECTOR", Context.MODE_PRIVATE);
        final int adminId = sharedPreferences.getInt("admin_id", -1);
        String userName = sharedPreferences.getString("admin_name", null);
        String serverAddress = sharedPreferences.getString("server_address", null);

        String deviceId = FileUtils.getDeviceID(IrisService.this, userName, serverAddress);
        if (deviceId == null) {
            Log.w(LOG_TAG, "device name is null, generate one");
            // random prefix followed by the admin ID
            deviceId = UUID.randomUUID().toString().substring(0, 8) + "_" + adminId;
            if (!FileUtils.setDeviceID(IrisService.this, deviceId, userName, serverAddress)) {
                Log.e(LOG_TAG, "set device name failed");
            }
        } else {
            Log.d(LOG_TAG, "use device name from cache : " + deviceId);
        }

        // The device name from the credential gets the device id appended; for example, "dev"
        // becomes "dev_1a2b3c4d_42", and that name is used in topics, messages and the alias.
        mDeviceName = mDeviceName + "_" + deviceId;

        new Thread() {
            @Override
            public void run() {

                // Maps runtime 0 to env 1 and every other runtime to env 0 for the registration
                // request.
                int env = 0;
                if (IrisApplication.runtime == 0) {
                    env = 1;
                }

                mWebAPI.registerIrisApp(adminId, mId, env, mProductKey, mProductSecret, mDeviceName, mRegisterIrisAppCallback);
            }
        }.start();
    }

    /**
     * Sends a connect request carrying the signed-in app id and token, plus the product key and
     * device name, to the upstream topic. It runs when the socket reports status 1.
     */
    private void requestCloudConnection() {

        if (mCloudClient == null) {
            Log.e(LOG_TAG, "cloud client is not initialized");
            return;
        }

        ConnectData connectData = new ConnectData();
        connectData.setId(mUserApp.getId());
        connectData.setToken(mUserApp.getToken());
        ConnectMessage connectMessage = new ConnectMessage(connectData);
        connectMessage.setProductKey(mProductKey);
        connectMessage.setDeviceName(mDeviceName);
        String connectMessageString = new Gson().toJson(connectMessage);
        Log.d(LOG_TAG, "send connect req message to " + mUpstreamTopic);
        mCloudClient.sendToCloud(mUpstreamTopic, connectMessageString);
    }

    /**
     * Publishes a heartbeat and then waits up to five seconds on the cloud session's monitor. The
     * flag is cleared to 0 first, so a value still at 0 after the wait means no server heartbeat
     * was recorded in that time. This runs on the heartbeat thread, so the wait blocks only that
     * thread.
     */
    private void requestHeartBeat() {
        HeartBeatMessage heartBeatMessage = new HeartBeatMessage();
        heartBeatMessage.setProductKey(mProductKey);
        heartBeatMessage.setDeviceName(mDeviceName);
        heartBeatMessage.setAppId(Integer.toString(mUserApp.getId()));
        String heartBeatMessageString = new Gson().toJson(heartBeatMessage);
        Log.d(LOG_TAG, "send heartbeat message " + heartBeatMessageString + " to " + mUpstreamTopic);
        if (mCloudClient != null) {
            mCloudClient.sendToCloud(mUpstreamTopic, heartBeatMessageString);
        }

        try {
            synchronized (mCloudClient.getCloudSession()) {
                mCloudClient.setHeartBeatFlag(0);
                mCloudClient.getCloudSession().wait(5000L);
                if (mCloudClient.getHeartBeatFlag() == 0) {
                    Log.w(LOG_TAG, "heartbeat from server not received");
                } else {
                    Log.d(LOG_TAG, "heartbeat from server received !");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects the key value to be comma-separated decimal durations. For example, "9000,4500,560"
     * becomes {9000, 4500, 560} and is transmitted at a 38000 Hz carrier. An empty entry or a
     * value of zero or less rejects the whole code before anything is sent. A value that is not a
     * number ends in the catch block.
     */
    private void emitIRCode(EmitCode irCode) {
        try {
            Log.d(LOG_TAG, "emitIRCode : " + irCode.getCategoryName() + ", " + irCode.getBrandName() + ", " + irCode.getKeyName() + ", " + irCode.getKeyValue());
            String pulses = irCode.getKeyValue();

            String[] program = pulses.split(",");
            StringBuilder durations = new StringBuilder();
            if (program.length == 0) {
                return;
            }

            int[] data = new int[program.length];
            for (int i = 0; i < program.length; i++) {
                if (program[i] == null || program[i].isEmpty()) {
                    Log.e(LOG_TAG, "IR code does not support null integer");
                    return;
                } else {
                    durations.append(program[i]).append(",");
                    data[i] = Integer.parseInt(program[i]);
                    if (data[i] <= 0) {
                        Log.e(LOG_TAG, "IR code does not support negative integer");
                        return;
                    }
                }
            }

            // The code is fully parsed and validated before the emitter is checked, so a device
            // without an IR emitter only logs.
            ConsumerIrManager irManager = (ConsumerIrManager) getSystemService(Context.CONSUMER_IR_SERVICE);

            if (!irManager.hasIrEmitter()) {
                Log.e(LOG_TAG, "IR is not supported");
            } else {
                Log.d(LOG_TAG, "emit code : " + durations);
                irManager.transmit(38000, data);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires a signed-in admin: an id of -1 shows a sign-in toast and stops. Codes are also
     * dropped silently until app registration has stored mAliotAccount, whose id is sent with the
     * code.
     */
    private void collectCode(String deviceType, String key, String code, final Integer adminId,
                             final String token) {
        if (-1 == adminId) {
            Log.e(LOG_TAG, "admin ID is not set, please sign in");
            ToastUtils.showToast(IrisService.this, getString(R.string.signin_hint));
            return;
        }
        // The same text is returned through the success callback and appended to the daily collect
        // log.
        final String logText = deviceType + ", " + key + ", " + code;
        if (mAliotAccount != null) {
            new Thread() {
                @Override
                public void run() {

                    IRCode irCode = new IRCode();
                    irCode.setText(deviceType);
                    irCode.setCode(code);
                    irCode.setKey(key);
                    irCode.setAdminId(adminId);
                    mApplication.mWebAPI.collectCode(irCode, logText, adminId, token,
                            mAliotAccount.getId(), mCodeCollectCallback);
                }
            }.start();
        }
    }

    /**
     * Dispatches the numbered commands posted by the callbacks and cloud clients. All state
     * changes in the connection chain happen here, on the handler's thread, in the order the
     * messages were posted.
     */
    public class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle data  = msg.getData();
            int cmd = data.getInt("CMD");
            switch (cmd) {
                case 4:
                    Log.d(LOG_TAG, "CMD_APP_SIGNED_IN received");
                    // mId and mToken are set here before handleAppSignedIn, because later steps
                    // such as reconnects and EMQX fallback read these fields instead of taking
                    // parameters.
                    mId = msg.getData().getInt("app_id");
                    mToken = msg.getData().getString("app_token");
                    handleAppSignedIn(mId, mToken);
                    break;

                case 5:
                    Log.d(LOG_TAG, "CMD_PREPARE_CREDENTIAL received");
                    // The credential itself is not in the message; it was stored in
                    // mAliotCredential by the callback before this command was posted.
                    handleCredentialReady(mAliotCredential);
                    break;

                case 6:
                    Log.d(LOG_TAG, "CMD_IRIS_APP_REGISTERED received");
                    handleIrisAppRegistered(mAliotAccount);
                    break;

                case 7:
                    int socketStatus = msg.getData().getInt("socket_status");
                    Log.d(LOG_TAG, "CMD_SOCKET_STATUS received, status = " + socketStatus);
                    onWebSocketConnectionChanged(socketStatus);
                    break;

                case 8:
                    // Commands 8 and 9 carry their payload in msg.obj rather than in the bundle,
                    // so the casts depend on the matching post methods.
                    EmitCode emitCode = (EmitCode) msg.obj;
                    onEmitCodeReceived(emitCode);
                    break;

                case 9:
                    boolean connected = (boolean) msg.obj;
                    onAliotConnected(connected);
                    break;

                default:
                    Log.e(LOG_TAG, "invalid command : " + cmd);
                    break;

            }
        }

        /**
         * Each post method puts the command number under "CMD" in a fresh bundle; handleMessage
         * switches on it, and unknown numbers are only logged.
         */
        public void postSignedInMessage(int id, String token) {
            Message msg = obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putInt("CMD", 4);
            bundle.putInt("app_id", id);
            bundle.putString("app_token", token);
            msg.setData(bundle);
            sendMessage(msg);
        }

        public void postCredentialReadyMessage() {
            Message msg = obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putInt("CMD", 5);
            msg.setData(bundle);
            sendMessage(msg);
        }

        public void postIrisAppRegisteredMessage() {
            Message msg = obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putInt("CMD", 6);
            msg.setData(bundle);
            sendMessage(msg);
        }

        public void postSocketMessage(int status) {
            Message msg = obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putInt("CMD", 7);
            bundle.putInt("socket_status", status);
            msg.setData(bundle);
            sendMessage(msg);
        }

        // the emit code travels as the message object
        public void postEmitCodeMessage(EmitCode emitCode) {
            Message msg = obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putInt("CMD", 8);
            msg.obj = emitCode;
            msg.setData(bundle);
            sendMessage(msg);
        }

        /**
         * The boolean is boxed into msg.obj and unboxed by the cast in handleMessage.
         */
        public void postAliotConnectedMessage(boolean connected) {
            Message msg = obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putInt("CMD", 9);
            msg.obj = connected;
            msg.setData(bundle);
            sendMessage(msg);
        }
    }

    /**
     * Status 1 sends the connect request, status 2 starts the heartbeat thread once, and status 0
     * starts the whole credential and registration chain again. The status is recorded in
     * mWSConnected only at the end, so the heartbeat thread sees it after this call returns.
     */
    private void onWebSocketConnectionChanged(int status) {
        Log.d(LOG_TAG, "onWebSocketConnectionChanged : " + status);

        mEmitterSocketStatus = status;

        if (1 == status) {
            requestCloudConnection();

        } else if (2 == status) {

            if (!mHeartBeatThreadStarted) {
                mHeartBeatThreadStarted = true;
                mHeartBeatThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            Log.d(LOG_TAG, "heart beat thread entry");
                            //noinspection InfiniteLoopStatement
                            while (true) {

                                try {
                                    // Sleeping before the first beat means the first heartbeat
                                    // goes out one interval after status 2 arrives. An interrupt
                                    // becomes a RuntimeException, which the outer catch turns into
                                    // the end of the thread.
                                    Thread.sleep(HEART_BEAT_INTERVAL);
                                } catch (InterruptedException e) {
                                    throw new RuntimeException(e);
                                }
                                // A socket that has left status 2 skips beats without ending the
                                // thread, and beats resume if status 2 returns.
                                if (2 == mWSConnected) {
                                    requestHeartBeat();
                                }

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Clearing the guard lets a later status 2 start a new heartbeat
                            // thread after this one has ended.
                            mHeartBeatThreadStarted = false;
                        }
                    }
                };
                mHeartBeatThread.start();
            }
        }
        else if (status == 0) {
            Log.d(LOG_TAG, "webSocket has been disconnected by peer, try reconnecting...");
            prepareCloudConnection(mId, mToken, this);
        }
        mWSConnected = status;
    }

    /**
     * Stores the code before the local broadcast, so receivers of EMIT_EVENT can read it through
     * getCurrentEmitCode, and only then transmits it.
     */
    private void onEmitCodeReceived(EmitCode emitCode) {
        mCurrentEmitCode = emitCode;

        // broadcast intent action EMIT_EVENT
        Intent intent = new Intent("net.dalbero.EMIT_EVENT");
        LocalBroadcastManager.getInstance(mApplication).sendBroadcast(intent);

        emitIRCode(emitCode);
    }

    /**
     * A false result from the Aliot side switches to the EMQX reconnect loop, using the same alias
     * format as iotConnect; a true result changes nothing.
     */
    private void onAliotConnected(boolean connected) {
        Log.d(LOG_TAG, "aliot connected : " + connected);
        if (!connected) {
            String alias = mDeviceAlias + " (" + mDeviceName + ")";
            tryConnectToEMQX(mId, mToken, alias);
        }
    }

    /**
     * Success stores the UserApp and continues through onAppSignedIn. Failure and error are only
     * logged, so the service then stays unconnected until it is created again.
     */
    private final WebAPICallbacks.AppSignInCallback mSignInCallback = new WebAPICallbacks.AppSignInCallback() {
        @Override
        public void onSignInSuccess(UserApp userApp) {
            mUserApp = userApp;
            Log.d(LOG_TAG, "Iris APP sign in successfully");
            onAppSignedIn();
        }

        @Override
        public void onSignInFailed() {
            Log.w(LOG_TAG, "Iris APP sign in failed");
        }

        @Override
        public void onSignInError() {
            Log.e(LOG_TAG, "Iris APP sign in error");
        }
    };

    private final WebAPICallbacks.CodeCollectCallback mCodeCollectCallback = new WebAPICallbacks.CodeCollectCallback() {

        @Override
        public void onCodeCollectSuccess(String logText) {
            logToFile(logText);
        }

        @Override
        public void onCodeCollectFailed() {
            Log.w(LOG_TAG, "code collect failed");
        }

        @Override
        public void onCodeCollectError() {
            Log.e(LOG_TAG, "code collect error");
        }
    };

    /**
     * Appends one line per collected code, as "[time] text", to a file named after the first ten
     * characters of the time string, so each date gets its own file. Write errors are caught and
     * only printed.
     */
    private void logToFile(String text) {
        String time = VeDate.getStringDate();
        String date = time.substring(0, 10);
        Log.d(LOG_TAG, "logToFile, logging directory = " + "/data/dalbero/collect");
        try {
            File fileDir = new File("/data/dalbero/collect");
            // The else branch also runs when the directory already existed, so the "created" log
            // line appears on every write.
            if (!fileDir.exists() && !fileDir.mkdirs()) {
                Log.d(LOG_TAG, "logging directory : " + "/data/dalbero/collect" + " failed to create");
            } else {
                Log.d(LOG_TAG, "logging directory : " + "/data/dalbero/collect" + " created");
                String logFilePath = fileDir.getAbsolutePath() + "/collect_log_" + date + ".txt";
                Log.d(LOG_TAG, "logging file : " + logFilePath);
                File file = new File(logFilePath);
                FileOutputStream fileOutputStream;
                String logStr = "[" + time + "] " + text + "\r\n";
                fileOutputStream = new FileOutputStream(file, true);
                byte[] content = logStr.getBytes();
                fileOutputStream.write(content);
                fileOutputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the credential before posting command 5, because the handler reads it from the field
     * rather than from the message.
     */
    private final WebAPICallbacks.GetCredentialCallback mGetCredentialCallback = new WebAPICallbacks.GetCredentialCallback() {
        @Override
        public void onGetCredentialSuccess(String credential) {
            mAliotCredential = credential;
            Log.d(LOG_TAG, "onGetCredentialSuccess called");
            mMessageHandler.postCredentialReadyMessage();
        }

        @Override
        public void onGetCredentialFailed() {
            Log.w(LOG_TAG, "get credential failed");
        }

        @Override
        public void onGetCredentialError() {
            Log.e(LOG_TAG, "get credential error");
        }
    };

    /**
     * Stores the account before posting command 6, for the same reason. Failure and error end the
     * chain with only a log line.
     */
    private final WebAPICallbacks.RegisterIrisAppCallback mRegisterIrisAppCallback = new WebAPICallbacks.RegisterIrisAppCallback() {

        @Override
        public void onCreateIrisAppSuccess(AliotAccount aliotAccount) {
            Log.d(LOG_TAG, "create iris app successfully");
            mAliotAccount = aliotAccount;
            mMessageHandler.postIrisAppRegisteredMessage();
        }

        @Override
        public void onCreateIrisAppFailed() {
            Log.w(LOG_TAG, "register iris app failed");
        }

        @Override
        public void onCreateIrisAppError() {
            Log.w(LOG_TAG, "register iris app error");
        }
    };

    /**
     * Returning null means clients cannot bind to the service; it is used only through start
     * commands and the application's reference to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
