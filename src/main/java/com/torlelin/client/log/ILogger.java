package com.torlelin.client.log;

public interface ILogger {
    /**
     * Callers in this code pass null for t when there is no exception.
     */
    void log(Level level, Object msg, Throwable t);
}
