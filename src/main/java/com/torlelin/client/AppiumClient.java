/*
 * Client subclass whose only change is reporting JavaAppium as its client type.
 */
package com.torlelin.client;

public class AppiumClient extends Client {

    public AppiumClient(String host, int port, boolean useSessionID) {
        super(host, port, useSessionID);
    }

    @Override
    protected String getClientType() {
        return "JavaAppium";
    }

}
