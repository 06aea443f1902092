/*
 * Immutable: both values are fixed at construction, and no getter exposes them.
 */
package net.dalbero.iris.model;

/**
 * The id and token with which the app signed in to the Dalbero server
 */
public class AppAuthInfo {

    private final int appId;

    private final String appToken;

    public AppAuthInfo(int appId, String appToken) {
        this.appId = appId;
        this.appToken = appToken;
    }
}
