/*
 * Read-only after parsing: with no setters, every field comes from the server's JSON, and a
 * missing number reads as 0.
 */
package net.dalbero.iris.model;

/**
 * A signed in administrator of the Dalbero server
 */
public class Admin {

    private int id;

    private String token;

    private String userName;

    private int adminType;

    private int irisPointLeft;

    public int getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public String getUserName() {
        return userName;
    }

    public int getAdminType() {
        return adminType;
    }

    public int getIrisPointLeft() {
        return irisPointLeft;
    }
}
