/*
 * Reply to a credential lookup, pairing the status with a Credentials entity. WebApi.getCredential
 * passes on only that entity's value, and treats a missing entity as a failed lookup.
 */
package net.dalbero.iris.http.response;

import net.dalbero.iris.http.Status;
import net.dalbero.iris.http.response.extensible.ServiceResponse;
import net.dalbero.iris.model.Credentials;

/**
 * Response body of Get credential according to credential key request
 */
public class CredentialResponse extends ServiceResponse {

    Credentials entity;

    public CredentialResponse(Status status, Credentials entity) {
        super(status);
        this.entity = entity;
    }

    public CredentialResponse() {

    }

    public Credentials getEntity() {
        return entity;
    }

    public void setEntity(Credentials entity) {
        this.entity = entity;
    }
}
