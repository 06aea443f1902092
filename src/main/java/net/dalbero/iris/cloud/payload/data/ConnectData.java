/*
 * Setters only, because Gson writes it out as the data object of a ConnectMessage carrying the app
 * id and token.
 */
package net.dalbero.iris.cloud.payload.data;

/**
 * The app's id and token that a connect message carries
 */
public class ConnectData {

    private int id;

    private String token;

    public void setId(int id) {
        this.id = id;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
