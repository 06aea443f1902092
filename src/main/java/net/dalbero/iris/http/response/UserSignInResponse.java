/*
 * Reply to both admin sign-in and admin sign-in validation, pairing the shared status with an
 * Admin entity. WebApi hands the entity to the success callback whenever the status code is 0,
 * without checking it. The extra constructors allow a reply to be built with only a status, only
 * an entity, or neither.
 */
package net.dalbero.iris.http.response;

import net.dalbero.iris.http.Status;
import net.dalbero.iris.http.response.extensible.ServiceResponse;
import net.dalbero.iris.model.Admin;

/**
 * Response body of Sign in using user name and password
 */
public class UserSignInResponse extends ServiceResponse {

    Admin entity;

    public UserSignInResponse(Status status, Admin entity) {
        super(status);
        this.entity = entity;
    }

    public UserSignInResponse(Admin entity) {
        this.entity = entity;
    }

    public UserSignInResponse(Status status) {
        super(status);
    }

    public UserSignInResponse() {

    }

    public Admin getEntity() {
        return entity;
    }

    public void setEntity(Admin entity) {
        this.entity = entity;
    }
}
