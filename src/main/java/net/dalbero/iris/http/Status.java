/*
 * A response whose status has no code field leaves code at 0.
 */
package net.dalbero.iris.http;

/**
 * Status of a Dalbero server response: code 0 for success
 */
public class Status {

    private int code;

    public int getCode() {
        return code;
    }
}
