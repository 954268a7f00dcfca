/*
 * Enumerates log levels; declaration order fixes each constant's ordinal and compareTo order.
 */
package com.torlelin.client.log;

public enum Level {
    /**
     * Only ALL and OFF are deprecated, at the lowest and highest ordinals.
     */
    @Deprecated ALL, DEBUG, INFO, WARN, ERROR, FATAL, @Deprecated OFF;
}
