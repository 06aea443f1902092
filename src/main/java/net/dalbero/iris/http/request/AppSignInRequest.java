/*
 * Carries the app key and secret, an app type, and the package name and signature.
 * BaseRequest.toJson writes them out together with the inherited id and token.
 */
package net.dalbero.iris.http.request;

import net.dalbero.iris.http.request.extensible.BaseRequest;

/**
 * Request body of App sign in
 */
public class AppSignInRequest extends BaseRequest {

    private String appKey;

    private String appSecret;

    /**
     * As a primitive, appType is always serialised, and it is 0 when never set. Unset strings are
     * left out, since default Gson omits nulls.
     */
    private int appType;

    private String androidPackageName;

    private String androidSignature;

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public void setAppType(int appType) {
        this.appType = appType;
    }

    public void setAndroidPackageName(String androidPackageName) {
        this.androidPackageName = androidPackageName;
    }

    public void setAndroidSignature(String androidSignature) {
        this.androidSignature = androidSignature;
    }
}
