/*
 * Shows a dump by sending one displayDump command with a page URL and an image path through
 * JavaClientInternals, then releasing the client.
 */
package com.torlelin.client;

import java.util.Map;

public class EridumpClient extends JavaClientBase {

    private JavaClientInternals internals;

    public EridumpClient(String host, int port) {
        internals = new JavaClientInternals(host, port, false, false, this);
    }

    public boolean display(String mainPageUrl, String pathToImg) {
        boolean success = false;
        Map<String, ?> result = internals.executeInternally("displayDump", mainPageUrl, pathToImg);
        // Success stays false when the reply has no status key; releaseClient is sent afterwards
        // whatever the status value.
        if (result.containsKey("status")) {
            success = (Boolean) result.get("status");
        }
        internals.executeInternally("releaseClient");
        return success;
    }

    @Override
    protected String getVersion() {
        return "8.4";
    }
}
