package com.torlelin.client;

import com.torlelin.client.log.ILogger;

import java.util.Map;

/**
 * A client of a node agent. Every command is sent through execute, so a subclass that overrides
 * execute handles all of them. String commands return the answer's text and boolean commands its
 * status; a released client sends nothing and returns null or false.
 */
public class Client extends JavaClientBase {

    /**
     * Holds the connection and the result map of the last command.
     */
    private JavaClientInternals internals;

    public Client(String host, int port, boolean useSessionID) {
        internals = new JavaClientInternals(host, port, false, useSessionID, this);
    }

    /**
     * Package-private. The session id string takes the place of the useSessionID flag, and secured
     * and urlPathPrefix are passed on.
     */
    Client(String host, int port, boolean secured, String sessionId, String urlPathPrefix) {
        internals = new JavaClientInternals(host, port, secured, sessionId, urlPathPrefix, this);
    }

    /**
     * ExecutionClient overrides this to add download handling and error mapping to every command.
     */
    protected Map<String, Object> execute(String methodName, Object... args) {
        return internals.executeInternally(methodName, args);
    }

    /**
     * The map of the most recent command, which ExecutionClient reads right after execute returns.
     */
    public Map<String, Object> getLastCommandResultMap() {
        return internals.lastResultMap;
    }

    public void setDevice(String device) {
        execute("setDevice", device);
    }

    /**
     * Goes through internals, not execute, so an override of execute does not see this call.
     */
    public String waitForDevice(String query, int timeout) {
        return internals.waitForDevice(query, timeout);
    }

    public String addDevice(String serialNumber, String deviceName) {
        return text(execute("addDevice", serialNumber, deviceName));
    }

    public String getDevicesInformation() {
        return text(execute("getDevicesInformation"));
    }

    public void startVideoRecord() {
        execute("startVideoRecord");
    }

    public String stopVideoRecord() {
        return text(execute("stopVideoRecord"));
    }

    public String setReporter(String reporterName, String directory) {
        return text(execute("setReporter", reporterName, directory));
    }

    public String setReporter(String reporterName, String directory, String testName) {
        return text(execute("setReporter", reporterName, directory, testName));
    }

    public void setProjectBaseDirectory(String projectBaseDirectory) {
        execute("setProjectBaseDirectory", projectBaseDirectory);
    }

    public boolean install(String path, boolean instrument, boolean keepData) {
        return status(execute("install", path, instrument, keepData));
    }

    public boolean installWithCustomKeystore(String path, boolean instrument, boolean keepData, String keystorePath,
            String keystorePassword, String keyAlias, String keyPassword) {
        return status(execute("installWithCustomKeystore", path, instrument, keepData, keystorePath, keystorePassword,
                keyAlias, keyPassword));
    }

    public void startAudioPlay(String audioFile) {
        execute("startAudioPlay", audioFile);
    }

    public void simulateCapture(String picturePath) {
        execute("simulateCapture", picturePath);
    }

    public String generateReport() {
        return text(execute("generateReport"));
    }

    public String generateReport(boolean releaseClient) {
        return text(execute("generateReport", releaseClient));
    }

    public String generateReport(boolean releaseClient, String propFilePath) {
        return text(execute("generateReport", releaseClient, propFilePath));
    }

    public void releaseClient() {
        execute("releaseClient");
    }

    /**
     * A direct agent runs beside its client and writes localFile itself.
     */
    public void getRemoteFile(String remotePath, int timeout, String localFile) throws Exception {
        execute("getRemoteFile", remotePath, timeout, localFile);
    }

    /**
     * Package-private. Sent after an upload so the local path is paired with its remote copy.
     */
    void setRemoteFileMapping(String localPath, String remotePath) {
        execute("setRemoteFileMapping", localPath, remotePath);
    }

    /**
     * Package-private. GridClient calls it right after a reservation succeeds.
     */
    void lockPreReservedDevice(int timeout) {
        execute("lockPreReservedDevice", timeout);
    }

    /**
     * This and setLogger also call internals directly and bypass execute.
     */
    public void addMobileListener(String type, String xpath, MobileListener listener) {
        internals.addMobileListener(type, xpath, listener);
    }

    public void setLogger(ILogger logger) {
        internals.setLogger(logger);
    }

    /**
     * A null result gives null. A "text" value that is not a String throws ClassCastException.
     */
    private static String text(Map<String, Object> result) {
        return result == null ? null : (String) result.get("text");
    }

    /**
     * Only Boolean.TRUE counts, so a null result, a missing status or the string "true" all give
     * false.
     */
    private static boolean status(Map<String, Object> result) {
        return result != null && Boolean.TRUE.equals(result.get("status"));
    }
}
