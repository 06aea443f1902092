/*
 * Gson fills the single value, which stays null when the response lacks it.
 */
package net.dalbero.iris.model;

/**
 * A credential of the Dalbero server
 */
public class Credentials {

    private String credentialValue;

    public String getCredentialValue() {
        return credentialValue;
    }
}
