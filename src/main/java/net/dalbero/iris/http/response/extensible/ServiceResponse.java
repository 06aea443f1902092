/*
 * Base of the response bodies that Gson fills. Gson uses the no-argument constructor, and status
 * stays null when the response has none.
 */
package net.dalbero.iris.http.response.extensible;

import net.dalbero.iris.http.Status;

/**
 * Response body of the Dalbero server
 */
public class ServiceResponse {

    private Status status;

    public ServiceResponse() {
    }

    public ServiceResponse(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
