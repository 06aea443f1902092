/*
 * Gson fills the id and token when the app signs in; there are no setters.
 */
package net.dalbero.iris.model;

/**
 * The app as signed in to the Dalbero server
 */
public class UserApp {

    private int id;

    private String token;

    public int getId() {
        return id;
    }

    public String getToken() {
        return token;
    }
}
