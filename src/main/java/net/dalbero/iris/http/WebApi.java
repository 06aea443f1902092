/*
 * Sends JSON POST requests to the collect server and reports each outcome through a
 * WebAPICallbacks listener. A single, lazily created instance holds the base URL and one
 * OkHttpClient that every call shares. The URL's scheme is chosen from the server address. Each
 * public method fills a request object, serializes it with toJson and posts it through
 * postToServer. It then decodes the reply with Gson into a ServiceResponse subclass and branches
 * on its status code. Calls block until the reply arrives. setAddress redirects every later call
 * and also rewrites the global IrisApplication.runtime flag.
 */
package net.dalbero.iris.http;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.Objects;

import net.dalbero.iris.IrisApplication;
import net.dalbero.iris.http.request.AppSignInRequest;
import net.dalbero.iris.http.request.CodeCollectRequest;
import net.dalbero.iris.http.request.GetCredentialRequest;
import net.dalbero.iris.http.request.RegisterIrisAppRequest;
import net.dalbero.iris.http.request.UserSignInRequest;
import net.dalbero.iris.http.request.ValidateSignInRequest;
import net.dalbero.iris.http.response.AliotAccountResponse;
import net.dalbero.iris.http.response.AppSignInResponse;
import net.dalbero.iris.http.response.CredentialResponse;
import net.dalbero.iris.http.response.UserSignInResponse;
import net.dalbero.iris.http.response.extensible.ServiceResponse;
import net.dalbero.iris.model.Credentials;
import net.dalbero.iris.model.IRCode;
import net.dalbero.iris.model.UserApp;
import net.dalbero.iris.utils.PackageUtils;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Remote http API interface implementation of DalbeRo server
 * <p>
 * This is a static singleton class, use {@link WebApi#getInstance()} to get the instance
 * then call remote http interface method to fire a http request
 */
public class WebApi {

    private static final String LOG_TAG = WebApi.class.getSimpleName();

    // media type of the JSON request bodies
    private static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");

    // Singleton pattern design
    private static WebApi mInstance = null;

    // default server address
    private String address = "192.168.75.128:8082";
    /**
     * Built from the default address when the field is initialized; the constructor and setAddress
     * rebuild it whenever the address changes, because it is not derived on each use.
     */
    private String URL_PREFIX = "http://" + address;

    private final OkHttpClient mHttpClient;

    /**
     * A null address keeps the default address and plain-http prefix and leaves
     * IrisApplication.runtime untouched; only the HTTP client is created in every case.
     */
    private WebApi(String address) {
        if (address != null) {
            this.address = address;
            if (address.contains("dalbero.net")) {
                IrisApplication.runtime = 1;
                URL_PREFIX = "https://" + this.address;
            } else {
                IrisApplication.runtime = 0;
                URL_PREFIX = "http://" + this.address;
            }
            // Applied after the scheme choice, so a beta build always ends with runtime 0 even on
            // https, while the https prefix is kept.
            if (IrisApplication.BETA) {
                IrisApplication.runtime = 0;
            }
        }
        mHttpClient = new OkHttpClient();
    }

    /**
     * initialize this singleton instance
     */
    private static void initializeInstance() {
        // Passes the same address as the field default, so the constructor takes its non-null
        // branch and sets runtime to 0, because this address does not contain dalbero.net.
        mInstance = new WebApi("192.168.75.128:8082");
    }

    /**
     * method to get the WebApi object
     *
     * @return a static WebApi instance
     */
    public static WebApi getInstance() {
        // The instance is created on the first call and reused afterwards, so an address set
        // through setAddress persists for all later callers.
        if (mInstance == null) {
            initializeInstance();
        }
        return mInstance;
    }

    /**
     * Repeats the constructor's scheme and runtime selection for a new address; the address must
     * not be null, since contains would throw a NullPointerException.
     */
    public void setAddress(String address) {
        this.address = address;
        if (address.contains("dalbero.net")) {
            IrisApplication.runtime = 1;
            URL_PREFIX = "https://" + this.address;
        } else {
            IrisApplication.runtime = 0;
            URL_PREFIX = "http://" + this.address;
        }
        if (IrisApplication.BETA) {
            IrisApplication.runtime = 0;
        }
    }

    /**
     * execute() blocks the calling thread until the server replies. The HTTP status code is not
     * checked, so an error page's body is returned and parsed like any other reply.
     */
    private String postToServer(String url, String json) throws IOException {
        RequestBody body = RequestBody.create(json, JSON);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        Response response = mHttpClient.newCall(request).execute();
        if (response.body() != null) {

            return Objects.requireNonNull(response.body()).string();
        } else {
            // An empty string makes the callers' Gson.fromJson return null, so their getStatus()
            // call throws and the request ends in the error callback.
            return "";
        }
    }


    public void adminSignIn(String userName,
                            String password,
                            final WebAPICallbacks.AdminSignInCallback callback) {
        try {
            String url = URL_PREFIX + "/dalbero-collect/auth/admin_sign_in";
            UserSignInRequest request = new UserSignInRequest();
            request.setUserName(userName);
            request.setPassword(password);

            String responseString = postToServer(url, request.toJson());
            Gson gson = new Gson();
            UserSignInResponse response = gson.fromJson(responseString, UserSignInResponse.class);

            // A status code of 0 is the only success value; any other code goes to the failure
            // callback with no detail passed on.
            if (response.getStatus().getCode() == 0) {
                callback.onSignInSuccess(response.getEntity());
            } else {
                callback.onSignInFailed();
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onSignInError();
        }
    }

    /**
     * Sends only id and token to re-check an earlier admin sign-in, and reports through the same
     * AdminSignInCallback as a password sign-in.
     */
    public void validateAdminSignIn(Integer id,
                                    String token,
                                    Integer adminType,
                                    final WebAPICallbacks.AdminSignInCallback callback) {
        try {
            String url = URL_PREFIX + "/dalbero-collect/auth/admin_validate_sign_in";
            ValidateSignInRequest request = new ValidateSignInRequest();
            request.setId(id);
            request.setToken(token);

            String responseString = postToServer(url, request.toJson());
            Gson gson = new Gson();
            UserSignInResponse response = gson.fromJson(responseString, UserSignInResponse.class);

            if (response.getStatus().getCode() == 0) {
                callback.onSignInSuccess(response.getEntity());
            } else {
                callback.onSignInFailed();
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onSignInError();
        }
    }

    public void appSignIn(Context context,
                          Integer id,
                          String token,
                          final WebAPICallbacks.AppSignInCallback callback) {
        try {
            String url = URL_PREFIX + "/dalbero-collect/auth/app_login";
            AppSignInRequest request = new AppSignInRequest();

            // The app key and secret come from the manifest's meta-data. If the manifest has no
            // meta-data block, metaData is null, and the resulting exception reaches the error
            // callback rather than the failure callback.
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            String dalbero_app_key = appInfo.metaData.getString("dalbero_app_key");
            String dalbero_app_secret = appInfo.metaData.getString("dalbero_app_secret");

            request.setId(id);
            request.setToken(token);
            request.setAppKey(dalbero_app_key);
            request.setAppSecret(dalbero_app_secret);
            request.setAppType(5);
            request.setAndroidPackageName(context.getApplicationContext().getPackageName());
            // The package name and certificate fingerprint are sent with the key and secret, so
            // the request carries the identity of the installed app along with its id and token.
            request.setAndroidSignature(PackageUtils.getCertificateSHA1Fingerprint(context));

            String responseString = postToServer(url, request.toJson());
            Gson gson = new Gson();
            AppSignInResponse response = gson.fromJson(responseString, AppSignInResponse.class);

            if (response.getStatus().getCode() == 0) {
                UserApp userApp = response.getEntity();
                // Even with status 0, a reply without a non-zero id and a token counts as a failed
                // sign-in, so callers only ever receive a usable UserApp.
                if (userApp.getId() != 0 && userApp.getToken() != null) {
                    callback.onSignInSuccess(userApp);
                } else {
                    callback.onSignInFailed();
                }
            } else {
                callback.onSignInFailed();
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onSignInError();
        }
    }

    public void registerIrisApp(Integer adminId,
                                Integer appId,
                                int isDebug,
                                String productKey,
                                String productSecret,
                                String deviceName,
                                final WebAPICallbacks.RegisterIrisAppCallback callback) {
        try {
            String url = URL_PREFIX + "/dalbero-collect/credentials/register_iris_app";
            RegisterIrisAppRequest request = new RegisterIrisAppRequest();
            // appId fills both the id and appID fields of the request, and adminId fills only
            // adminID.
            request.setId(appId);
            request.setAdminID(adminId);
            request.setAppID(appId);
            request.setIsDebug(isDebug);
            request.setProductKey(productKey);
            request.setProductSecret(productSecret);
            request.setDeviceName(deviceName);

            String responseString = postToServer(url, request.toJson());
            Gson gson = new Gson();
            AliotAccountResponse response = gson.fromJson(responseString, AliotAccountResponse.class);

            if (response.getStatus().getCode() == 0) {
                callback.onCreateIrisAppSuccess(response.getEntity());
            } else {
                callback.onCreateIrisAppFailed();
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onCreateIrisAppError();
        }
    }

    public void collectCode(IRCode irCode,
                            String logText,
                            Integer id,
                            String token,
                            Integer collectFromAliotAccount,
                            final WebAPICallbacks.CodeCollectCallback callback) {
        try {
            String url = URL_PREFIX + "/dalbero-collect/collect/collect_code";
            CodeCollectRequest request = new CodeCollectRequest();
            request.setId(id);
            request.setToken(token);
            // The IR code's text, key, code and admin id are copied into the request. logText is
            // not sent; it is only handed back through onCodeCollectSuccess.
            request.setText(irCode.getText());
            request.setKey(irCode.getKey());
            request.setCode(irCode.getCode());
            request.setAdminId(irCode.getAdminId());
            request.setCollectFromAliotAccount(collectFromAliotAccount);

            String responseString = postToServer(url, request.toJson());
            Gson gson = new Gson();
            // Only the status is read from the reply, so the base ServiceResponse is enough here.
            ServiceResponse response = gson.fromJson(responseString, ServiceResponse.class);

            if (response.getStatus().getCode() == 0) {
                callback.onCodeCollectSuccess(logText);
            } else {
                callback.onCodeCollectFailed();
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onCodeCollectError();
        }
    }

    /**
     * Sends both the caller's id and token and the app's id and token, and asks for the value
     * stored under credentialKey.
     */
    public void getCredential(Integer id,
                              String token,
                              Integer appId,
                              String appToken,
                              String credentialKey,
                              final WebAPICallbacks.GetCredentialCallback callback) {
        try {
            String url = URL_PREFIX + "/dalbero-collect/credentials/get_credential";
            GetCredentialRequest request = new GetCredentialRequest();
            request.setId(id);
            request.setToken(token);
            request.setAppId(appId);
            request.setAppToken(appToken);
            request.setCredentialKey(credentialKey);

            String responseString = postToServer(url, request.toJson());
            Gson gson = new Gson();
            CredentialResponse response = gson.fromJson(responseString, CredentialResponse.class);

            if (response.getStatus().getCode() == 0) {
                Credentials credentials = response.getEntity();
                // A successful status with no credentials entity is reported as a failure, so
                // onGetCredentialSuccess always receives the value of a non-null Credentials
                // object.
                if (credentials != null) {
                    callback.onGetCredentialSuccess(credentials.getCredentialValue());
                } else {
                    callback.onGetCredentialFailed();
                }
            } else {
                callback.onGetCredentialFailed();
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onGetCredentialError();
        }
    }
}
