/*
 * Reply to an app sign-in, pairing the shared status with a UserApp entity. WebApi.appSignIn
 * accepts the entity only when its id is non-zero and its token is present.
 */
package net.dalbero.iris.http.response;

import net.dalbero.iris.http.Status;
import net.dalbero.iris.http.response.extensible.ServiceResponse;
import net.dalbero.iris.model.UserApp;

/**
 * Response body of App sign in
 */
public class AppSignInResponse extends ServiceResponse {

    private UserApp entity;

    public AppSignInResponse(Status status, UserApp entity) {
        super(status);
        this.entity = entity;
    }

    public AppSignInResponse() {
        super();
    }

    public UserApp getEntity() {
        return entity;
    }

    public void setEntity(UserApp entity) {
        this.entity = entity;
    }
}
