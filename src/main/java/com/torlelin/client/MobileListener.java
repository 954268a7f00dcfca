package com.torlelin.client;

/**
 * Called when the agent reports that a registered XPath was found. Returning true sends the
 * command again; false fails it.
 */
public interface MobileListener {
    /**
     * type and xpath come from the registered "type:xpath" key, split at its first colon.
     */
    boolean recover(String type, String xpath);
}
