/*
 * Shows a splash screen, then after a delay either revalidates a sign-in cached in the
 * CODE_COLLECTOR preferences or reveals the login panel. Manual and cached sign-ins both run the
 * web call on a new thread and report through the shared mAdminSignInCallback. The callback only
 * posts messages to MessageHandler, which is created on the activity's thread in onCreate, so
 * every view change and navigation happens on that thread. On success the admin is saved to
 * preferences and to the application, then MainActivity is started and this activity finishes. On
 * failure or error a toast is shown and the login panel appears.
 */
package net.dalbero.iris.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import net.dalbero.iris.IrisApplication;
import net.dalbero.iris.R;
import net.dalbero.iris.http.WebAPICallbacks;
import net.dalbero.iris.model.Admin;
import net.dalbero.iris.utils.CryptoUtils;
import net.dalbero.iris.utils.ToastUtils;

public class SplashActivity extends AppCompatActivity {

    private static final String LOG_TAG = SplashActivity.class.getSimpleName();

    /**
     * Delay before the first validation message is handled. All other messages are sent with zero
     * or no delay.
     */
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;

    private IrisApplication irisApplication;
    private MessageHandler mHandler;
    private LinearLayout mPanelLogin;

    private EditText mEditUserName, mEditPassword;

    /**
     * This is a server address configurable layout view
     */
    private EditText mEditServerAddress;

    /**
     * One callback serves both doSignIn and doValidateSignIn, so a typed login and a cached-token
     * check end in the same way.
     */
    private WebAPICallbacks.AdminSignInCallback mAdminSignInCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        irisApplication = (IrisApplication) getApplication();

        if (!irisApplication.getFeatureCollector()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_splash);

        mHandler = new MessageHandler();
        mPanelLogin = findViewById(R.id.panel_login);
        Button btnLogin = findViewById(R.id.btn_signin);
        mEditUserName = findViewById(R.id.et_user);
        mEditPassword = findViewById(R.id.et_password);
        mEditServerAddress = findViewById(R.id.et_http_server);
        // The field stays hidden, but its text still supplies the address that adminSignIn passes
        // to setHttpServer.
        mEditServerAddress.setVisibility(View.INVISIBLE);                 // hide by default

        btnLogin.setOnClickListener((View v) -> adminSignIn());

        mAdminSignInCallback = new WebAPICallbacks.AdminSignInCallback() {
            @Override
            public void onSignInSuccess(Admin admin) {
                // store admin info into share preference
                int adminId = admin.getId();
                String token = admin.getToken();
                String adminName = admin.getUserName();
                int adminType = admin.getAdminType();
                int irisPoint = admin.getIrisPointLeft();
                SharedPreferences sharedPreferences = getSharedPreferences("CODE_COLLECTOR", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("admin_name", adminName);
                editor.putInt("admin_id", adminId);
                editor.putString("admin_token", token);
                editor.putInt("admin_type", adminType);
                editor.putInt("iris_point_left", irisPoint);
                // These keys are the ones validateAdminSignIn reads on the next launch. apply
                // writes them asynchronously.
                editor.apply();

                // store admin into application
                irisApplication.setAdmin(admin);

                // Navigation is handed to mHandler so it runs on the handler's thread, whichever
                // thread calls this callback.
                mHandler.postAdminSignedInMessage(adminId, token, adminType);
            }

            @Override
            public void onSignInFailed() {
                Log.d(LOG_TAG, "admin sign in failed");
                mHandler.postAdminSignInFailedMessage();
            }

            @Override
            public void onSignInError() {
                Log.d(LOG_TAG, "admin sign in error");
                // An error ends the same way as a rejected sign-in.
                mHandler.postAdminSignInFailedMessage();
            }
        };
        SharedPreferences sharedPreferences = getSharedPreferences("CODE_COLLECTOR", Context.MODE_PRIVATE);
        // Falls back to a built-in default when no server_address is stored.
        String cacheServerAddress = sharedPreferences.getString("server_address", "api.server.example");
        mEditServerAddress.setText(cacheServerAddress);
        // The cached address goes to setWebAPIAddress, while a typed login sends the field's
        // current text to setHttpServer.
        irisApplication.setWebAPIAddress(cacheServerAddress);
        // Starts the chain. The validation runs AUTO_HIDE_DELAY_MILLIS later, through the handler.
        postValidateAdminSignIn();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending message. This includes the delayed validation, so
        // nothing runs against a destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void gotoMainActivity(Integer adminId, String token, Integer adminType) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("admin_id", adminId);
        intent.putExtra("admin_token", token);
        intent.putExtra("admin_type", adminType);
        startActivity(intent);
        // Finishing removes the splash screen, so Back from MainActivity does not return to it.
        finish();
    }

    private void adminSignIn() {
        String userName = mEditUserName.getText().toString();
        String password = mEditPassword.getText().toString();

        // Only fully empty fields are rejected; whitespace passes through.
        if (userName.isEmpty() || password.isEmpty()) {
            ToastUtils.showToast(this, getString(R.string.signin_hint));
        } else {
            String httpServer = mEditServerAddress.getText().toString();
            irisApplication.setHttpServer(httpServer);

            doSignIn(userName, password);
        }
    }

    private void postValidateAdminSignIn() {
        mHandler.postValidateAdminSignInMessage();
    }

    /**
     * An id of -1 or a missing token means no session is cached. On a first launch, for example,
     * no keys exist, so the id reads -1 and only the login panel is shown. A saved name is
     * prefilled if there is one. A missing type defaults to 2.
     */
    private void validateAdminSignIn() {
        SharedPreferences sharedPreferences = getSharedPreferences("CODE_COLLECTOR", Context.MODE_PRIVATE);
        int adminId = sharedPreferences.getInt("admin_id", -1);
        String token = sharedPreferences.getString("admin_token", null);
        int adminType = sharedPreferences.getInt("admin_type", 2);
        String adminName = sharedPreferences.getString("admin_name", null);
        if (-1 != adminId && token != null) {
            doValidateSignIn(adminId, token, adminType);
        } else {
            if (adminName != null) {
                mEditUserName.setText(adminName);
            }
            showLoginPanel();
        }
    }

    private void doSignIn(String adminName, String password) {

        // Only the hashed value from CryptoUtils.md5 is passed on; the typed password is not.
        final String encryptPassword = CryptoUtils.md5(password);

        // The web call runs on a new thread so the activity's thread is not blocked.
        new Thread() {
            @Override
            public void run() {
                irisApplication.mWebAPI.adminSignIn(adminName, encryptPassword, mAdminSignInCallback);
            }
        }.start();
    }

    private void doValidateSignIn(@NonNull final Integer adminId,
                                  @NonNull final String token,
                                  @NonNull final Integer adminType) {

        new Thread() {
            @Override
            public void run() {
                irisApplication.mWebAPI.validateAdminSignIn(adminId, token, adminType, mAdminSignInCallback);
            }
        }.start();
    }

    private void showLoginPanel() {
        mPanelLogin.setVisibility(View.VISIBLE);
    }


    /**
     * Every command travels in the data Bundle under "CMD" rather than in msg.what.
     */
    private class MessageHandler extends Handler {

        private static final int CMD_VALIDATE_USER = 0;
        private static final int CMD_ADMIN_SIGNED_IN = 1;
        private static final int CMD_ADMIN_SIGNIN_FAILED = 2;
        private static final int CMD_GOTO_MAIN_ACTIVITY = 3;

        @Override
        public void handleMessage(Message msg) {

            // A bundle with no CMD reads as 0, which is CMD_VALIDATE_USER.
            int cmd = msg.getData().getInt("CMD");
            switch (cmd) {
                case CMD_VALIDATE_USER:
                    validateAdminSignIn();
                    break;
                case CMD_ADMIN_SIGNED_IN:
                    final int adminId = msg.getData().getInt("admin_id");
                    final String token = msg.getData().getString("admin_token");
                    final int adminType = msg.getData().getInt("admin_type");

                    // Success takes a second pass through the queue before navigating.
                    mHandler.postGotoMainActivityMessage(adminId, token, adminType);
                    break;
                case CMD_ADMIN_SIGNIN_FAILED:
                    ToastUtils.showToast(SplashActivity.this, getString(R.string.signin_failed));
                    showLoginPanel();
                    break;
                case CMD_GOTO_MAIN_ACTIVITY:
                    final int id = msg.getData().getInt("admin_id");
                    final String tk = msg.getData().getString("admin_token");
                    final int type = msg.getData().getInt("admin_type");
                    gotoMainActivity(id, tk, type);
                    break;
                default:
                    Log.e(LOG_TAG, "invalid message : " + cmd);
                    break;
            }
        }

        void postValidateAdminSignInMessage() {
            Message msg = obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putInt("CMD", CMD_VALIDATE_USER);
            msg.setData(bundle);
            // The only delayed post; it holds the splash screen for AUTO_HIDE_DELAY_MILLIS.
            sendMessageDelayed(msg, AUTO_HIDE_DELAY_MILLIS);
        }

        void postAdminSignedInMessage(final int adminId, final String token, final int adminType) {
            Message msg = obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putInt("CMD", CMD_ADMIN_SIGNED_IN);
            bundle.putInt("admin_id", adminId);
            bundle.putInt("admin_type", adminType);
            bundle.putString("admin_token", token);
            msg.setData(bundle);
            sendMessageDelayed(msg, 0);
        }

        void postAdminSignInFailedMessage() {
            Message msg = obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putInt("CMD", CMD_ADMIN_SIGNIN_FAILED);
            msg.setData(bundle);
            // Sent with no delay, the same as the zero-delay posts.
            sendMessage(msg);
        }

        void postGotoMainActivityMessage(final int id, final String tk, final int type) {
            Message msg = obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putInt("CMD", CMD_GOTO_MAIN_ACTIVITY);
            bundle.putInt("admin_id", id);
            bundle.putString("admin_token", tk);
            bundle.putInt("admin_type", type);
            msg.setData(bundle);
            // gotoMainActivity reads back the three values stored under the same keys used here.
            sendMessageDelayed(msg, 0);
        }
    }
}
