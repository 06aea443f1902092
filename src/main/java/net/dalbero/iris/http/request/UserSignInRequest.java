/*
 * User name and password sign-in body, written out through the inherited toJson; the base id and
 * token stay null and so are omitted.
 */
package net.dalbero.iris.http.request;

import net.dalbero.iris.http.request.extensible.BaseRequest;

/**
 * Request body of Sign in using user name and password
 */
public class UserSignInRequest extends BaseRequest {

    private String userName;

    private String password;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
