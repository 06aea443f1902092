/*
 * Reply to an account request, holding the shared status and the AliotAccount entity.
 * WebApi.registerIrisApp hands the entity to its success callback when the status code is 0.
 */
package net.dalbero.iris.http.response;

import net.dalbero.iris.http.Status;
import net.dalbero.iris.http.response.extensible.ServiceResponse;
import net.dalbero.iris.model.AliotAccount;

/**
 * Response body carrying an aliot account
 */
public class AliotAccountResponse extends ServiceResponse {

    AliotAccount entity;


    public AliotAccountResponse(Status status, AliotAccount entity) {
        super(status);
        this.entity = entity;
    }

    /**
     * The no-argument constructor lets Gson create the object before filling it; entity stays null
     * if the JSON has no entity field.
     */
    public AliotAccountResponse() {

    }

    public AliotAccount getEntity() {
        return entity;
    }

    public void setEntity(AliotAccount entity) {
        this.entity = entity;
    }
}
