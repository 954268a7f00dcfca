package com.torlelin.client;

/**
 * The base of every client. The client type and version go into the client id sent to the agent.
 */
public abstract class JavaClientBase {

    /**
     * "JavaPing" here keeps the session ping monitor from being started.
     */
    protected String getClientType() {
        return "Java";
    }

    /**
     * Goes into the client id, as in "clientID:Java:version=10.8:<id>".
     */
    protected String getVersion() {
        return "10.8";
    }
}
