/*
 * Client variant that identifies itself with the type "JavaUI".
 */
package com.torlelin.client;

public class UIClient extends Client {

    public UIClient(String host, int port, boolean useSessionID) {
        super(host, port, useSessionID);
    }

    @Override
    protected String getClientType() {
        return "JavaUI";
    }
}
