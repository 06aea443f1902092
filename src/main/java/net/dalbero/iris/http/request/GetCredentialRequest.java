/*
 * Asks for one credential by its key on behalf of the signed-in app. The app's id and token go in
 * appId and appToken, in addition to the inherited id and token.
 */
package net.dalbero.iris.http.request;

import net.dalbero.iris.http.request.extensible.BaseRequest;

/**
 * Request body of getting a credential by its key
 */
public class GetCredentialRequest extends BaseRequest {

    private Integer appId;

    private String appToken;

    private String credentialKey;

    public void setAppId(Integer appId) {
        this.appId = appId;
    }

    public void setAppToken(String appToken) {
        this.appToken = appToken;
    }

    public void setCredentialKey(String credentialKey) {
        this.credentialKey = credentialKey;
    }
}
