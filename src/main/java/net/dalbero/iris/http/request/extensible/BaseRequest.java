/*
 * Base of every request body. toJson serialises the runtime object, so subclass fields appear
 * alongside id and token.
 */
package net.dalbero.iris.http.request.extensible;

import com.google.gson.Gson;

/**
 * Request body of the Dalbero server, with the id and token of the requester
 */
public class BaseRequest {

    private Integer id;

    private String token;

    public void setId(Integer id) {
        this.id = id;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String toJson() {
        // A fresh default Gson is used on each call, so null fields never appear in the output.
        return new Gson().toJson(this);
    }
}
