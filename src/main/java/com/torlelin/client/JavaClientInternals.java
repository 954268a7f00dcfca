/*
 * Wraps an Apache XML-RPC client that sends each call as "agent.<method>" to a URL built from
 * scheme, host, port and path prefix ending in /xmlrpc. When a client ID is set, it is prepended
 * as the first argument. executeInternally is the central path: it sends the call and turns a Map
 * reply into logging, listener-driven recovery, status checks and the stored lastResultMap. It
 * refuses to send once the monitor has stopped while a client ID is set. A daemon Monitor pings
 * the server each second while the owning client is still reachable, and waitForDevice polls
 * lockDevice until success, a hard error or the timeout.
 */
package com.torlelin.client;

import com.torlelin.client.log.ILogger;
import com.torlelin.client.log.Level;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.TrustStrategy;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

final class JavaClientInternals {

    /**
     * Replaced through setLogger; log checks it for null, so setting null silences all output.
     */
    private ILogger logger;

    /**
     * Read only once, when the constructor builds the default logger, so a later setLevel call
     * does not change that logger.
     */
    private Level loggerLevel = Level.INFO;

    /**
     * When true, a reply with status false throws; waitForDevice switches it off for its polling
     * loop and restores it in finally.
     */
    boolean throwExceptionOnFailed = true;
    /**
     * Last Map reply kept for callers; replies to calls whose name contains pingserver never
     * replace it, and a plain String reply is wrapped as a map under the key text.
     */
    Map<String, Object> lastResultMap = null;
    private String host;
    /**
     * Keyed by type + ":" + xpath and looked up with the server's xpathFound value.
     */
    private HashMap<String, MobileListener> listeners = new HashMap<String, MobileListener>();
    private XmlRpcClient client;
    /**
     * Stays null unless session IDs are used; when set, it is sent as the first argument of every
     * call and, together with the monitor state, gates executeInternally.
     */
    private String clientID = null;
    /**
     * Held weakly so this helper does not keep the owning client alive; getClientID dereferences
     * it during construction, while the caller still holds the owner.
     */
    private WeakReference<JavaClientBase> master;
    private Monitor monitorThread = null;

    /**
     * Without session IDs, no client ID is built and the monitor never starts, so calls are never
     * blocked by a released monitor.
     */
    JavaClientInternals(String host, int port, boolean secured, boolean useSessionID, JavaClientBase master) {
        this(host, port, secured, useSessionID, null, "", master);
    }

    /**
     * Always uses a client ID; a null or empty sessionID is replaced by a random UUID in
     * getClientID.
     */
    JavaClientInternals(String host, int port, boolean secured, String sessionID, String urlPathPrefix,  JavaClientBase master) {
        this(host, port, secured, true, sessionID, urlPathPrefix, master);
    }

    JavaClientInternals(String host, int port,
            boolean secured, boolean useSessionID, String sessionID,
            String urlPathPrefix, JavaClientBase master) {
        logger = Utils.initDefaultLogger(loggerLevel);
        // Must be set before getClientID, which reads the owner's type and version through this
        // reference.
        this.master = new WeakReference<JavaClientBase>(master);
        init(host, port, secured, urlPathPrefix);
        // Created even when it will not be started, because executeInternally always calls
        // isRunning on it.
        monitorThread  = new Monitor(master);
        if (useSessionID) {
            clientID = getClientID(sessionID);
	        // Ping clients get a client ID but no background monitor.
	        if (!master.getClientType().equals("JavaPing")){
	        	monitorThread.start();
	        	try {
					// A short pause so the first ping can start before the constructor returns; it
					// does not wait for that ping to finish.
					Thread.sleep(50);
				} catch (InterruptedException e) {
					logger.log(Level.DEBUG, "Interrupted waiting for first ping", e);
				} // wait for first ping to finish
	        }
        }
    }

    /**
     * Logging failures are reported on standard error and never propagate, so a failing logger
     * cannot break a command.
     */
    void log(Level level, String message, Throwable t) {
        if (logger != null) {
            try {
                logger.log(level, message, t);
            } catch (Throwable logException) {
                System.err.println("Failed to log message: " + message);
                logException.printStackTrace(System.err);
            }
        }
    }

    /**
     * For example, type JavaPing, version 10.8 and id abc give
     * "clientID:JavaPing:version=10.8:abc".
     */
    private String getClientID(String clientID) {
        if (clientID == null || clientID.isEmpty()) {
            clientID = UUID.randomUUID().toString();
        }

        return "clientID:" + master.get().getClientType() + ":version=" + master.get().getVersion() + ":" + clientID;
    }

    public String getClientID() {
        return clientID;
    }

    private void init(String host, int port, boolean secured, String urlPathPrefix) {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        this.host = host;

        try {
			String scheme = secured ? "https" : "http";
			urlPathPrefix = Utils.fixUrlPathPrefix(urlPathPrefix);
			config.setServerURL(new URL(scheme + "://" + host + ":" + port + urlPathPrefix + "/xmlrpc"));
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
        // Changes process-wide HttpsURLConnection defaults, so every HTTPS connection in the JVM
        // is affected, not only this client.
        if (secured) {
            useDefaultCertificateChecks();
        }

        client = new XmlRpcClient();
        client.setConfig(config);
    }

    // Certificates and host names are checked as usual: the trust strategy leaves every chain to
    // the default trust managers.
    private void useDefaultCertificateChecks() {
        HostnameVerifier hostnameVerifier = new DefaultHostnameVerifier();
        SSLSocketFactory sslSocketFactory = null;

        try {
            sslSocketFactory = new SSLContextBuilder()
                    .loadTrustMaterial(null, new TrustStrategy() {
                        public boolean isTrusted(X509Certificate[] chain,
                                String authType) throws CertificateException {
                            return false;
                        }
                    }).build().getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
        HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
    }

    /**
     * Returns a new array with sessionID at index 0 and the arguments shifted by one; for example
     * (a, b) with id X becomes (X, a, b), and a null id returns the original array.
     */
    private Object[] addSessionID(Object[] params, Object sessionID) {
        if (sessionID == null) {
            return params;
        } else {
            Object[] newparams = new Object[params.length + 1];
            newparams[0] = sessionID;

            for (int i = 0; i < params.length; i++) {
                newparams[i + 1] = params[i];
            }

            return newparams;
        }
    }

    /**
     * Synchronized so monitor pings and caller commands never interleave on the shared client and
     * lastResultMap. Returns the reply map, a map wrapping a String reply under text, or null for
     * any other reply type or when the call was dropped.
     */
    synchronized Map<String, Object> executeInternally(String methodName, Object... args) {
        Object result = null;
        // Calls go through while the monitor is running or when no client ID is set; otherwise
        // they are dropped, with a warning for everything except pings.
        if (monitorThread.isRunning() || clientID == null){
            try {
                result = executeXmlRpcCommand(methodName, args);
            } catch (XmlRpcException e) {
                log(Level.ERROR, "Connectivity Exception", null);
                throw new InternalException(e, "Connectivity Exception, verify studio is open and the right port is been used",
                    InternalException.INTERNAL_ERROR);
            }

            // The server may return an Exception object as the value; it is rethrown wrapped, with
            // the method name as message.
            if (result instanceof Exception) {
                log(Level.ERROR, "XML-RPC execution caused an Exception", (Exception)result);
                throw new RuntimeException(methodName, (Exception) result);
            } else if (result instanceof Map) {
                 @SuppressWarnings("unchecked")
                Map<String,Object> resultMap = (Map<String, Object>)result;

                // xpathFound names a registered listener key; recovery runs only if a listener
                // exists and the key contains a colon separating type from xpath.
                Object typeXpathObj = resultMap.get("xpathFound");
                if (typeXpathObj != null) {
                    String typeXpath = typeXpathObj.toString();
                    MobileListener listener = this.listeners.get(typeXpath);

                    if (listener == null ){
                        log(Level.ERROR, "XPath event was triggered: " + typeXpath + ", listener wasn't found", null);
                    } else {
                        int delimiterIndex = typeXpath.indexOf(':');
                        if (delimiterIndex >= 0) {
                            // Do recovery
                            try {
                                log(Level.ERROR, "Start recovery process for: " + typeXpath, null);
                                // The listener decides: false aborts with STOP_BY_USER, true
                                // repeats the original command once, and a Map reply from that
                                // retry replaces resultMap for all later checks.
                                boolean continueExe = listener.recover(
                                        typeXpath.substring(0, delimiterIndex),
                                        typeXpath.substring(delimiterIndex + 1));
                                if (!continueExe) {
                                    throw new InternalException(null, "Recovery " + typeXpath + " stop by user", InternalException.STOP_BY_USER);
                                } else {
                                    try {
                                        result = executeXmlRpcCommand(methodName, args);
                                    } catch (XmlRpcException e) {
                                        log(Level.ERROR, "", e);
                                        throw new InternalException(e, "Connectivity Exception, verify studio is open and the right port is been used",
                                                InternalException.INTERNAL_ERROR);
                                    }
                                    if (result instanceof Exception) {
                                        throw new RuntimeException(methodName, (Exception) result);
                                    } else if (result instanceof Map) {
                                        @SuppressWarnings("unchecked")
                                        Map<String, Object> mapResult = (Map<String, Object>) result;
                                        resultMap = mapResult;
                                    }
                                }
                            } catch (InternalException stopOrConnectivityEx) {
                                keepLastResult(resultMap, methodName);
                                throw stopOrConnectivityEx;
                            } catch (Exception recoveryEx) {
                                keepLastResult(resultMap, methodName);
                                throw new InternalException(recoveryEx, "Recovery " + typeXpath + " failed",
                                        "ELEMENT_IDENTIFICATION");
                            }
                        }
                    }

                    // Runs whenever xpathFound was present, whether or not a listener was found or
                    // recovery ran; a failure here is only logged.
                    try {
                        result = client.execute("agent.disableRecovery", addSessionID(new Object[]{}, clientID));
                    } catch (XmlRpcException e) {
                        log(Level.ERROR, "", e);
                    }
                }

                Object logLine = resultMap.get("logLine");
                if (logLine instanceof String && !((String)logLine).isEmpty()) {
                    log(Level.INFO, (String)logLine, null);
                }

                // A false status throws when throwExceptionOnFailed is set or the reply asks for
                // it via throwException; otherwise the map is returned so the caller can inspect
                // it.
                if (Boolean.FALSE.equals(resultMap.get("status"))) {
                    if (throwExceptionOnFailed
                            || Boolean.TRUE.equals(resultMap.get("throwException"))) {
                        log(Level.WARN, "Status: false", null);
                        keepLastResult(resultMap, methodName);
                        throw new InternalException(null, "Exception caught while executing "
                                + methodName + ": " + (String) resultMap.get("errorMessage"),
                                (String) resultMap.get("cause"));
                    }
                } else if (resultMap.containsKey("clientReleased") && Boolean.TRUE.equals(resultMap.get("clientReleased"))) {
                	log(Level.DEBUG, "Client with clientId '"+ clientID +"' released by command", null);
                	monitorThread.release();
                }
                Object text = resultMap.get("text");
                // Text from getRemoteFile replies is not logged.
                if (text instanceof String && !((String)text).isEmpty() && !"getRemoteFile".equals(methodName)) {
                    log(Level.INFO, (String)text, null);
                }
                keepLastResult(resultMap, methodName);

                return resultMap;
            } else if (result instanceof String) {
                lastResultMap = new HashMap<String, Object>();
                lastResultMap.put("text", result);
                return lastResultMap;
            }
        } else if (!"pingServer".equalsIgnoreCase(methodName)){
    		log(Level.WARN, "The client has already been released. Please create a new client", null);
        }
        return null;
    }

    /**
     * Logs the arguments, each followed by ", " (for example "a, b, "), before the call and the
     * result after it, with the remote name prefixed by "agent.".
     */
    private Object executeXmlRpcCommand(String methodName, Object... args) throws XmlRpcException {
        StringBuffer buf = new StringBuffer();
        if (args != null) {
            for (Object arg : args) {
                buf.append(arg);
                buf.append(", ");
            }
        }
        log(Level.DEBUG, getCurrentTime() + ":" + clientID + " Method: " + methodName + " args: " + buf.toString(), null);

        Object result = client.execute("agent." + methodName, addSessionID(args, clientID));

        log(Level.DEBUG, getCurrentTime() + ":" + clientID + " Method: " + methodName + " Result: " + result, null);
        return result;
    }

    private String getCurrentTime() {
        // Minutes, seconds and milliseconds with no hour, for example 07:42:153.
        DateFormat df = new SimpleDateFormat("mm:ss:SS");
        return df.format(Calendar.getInstance().getTime());
    }

	/**
	 * Matches "pingserver" case-insensitively anywhere in the name, so monitor pings never
	 * overwrite the result a caller may read.
	 */
	private void keepLastResult(Map<String, Object> resultMap, String methodName) {
		 if (!methodName.toLowerCase().contains("pingserver")) {
             lastResultMap = resultMap;
         }
	}

    /**
     * Wraps any failure, including a status-false InternalException, as one connectivity
     * InternalException; the monitor counts these as failed pings.
     */
    void pingServer() throws InternalException {
        try{
            executeInternally("pingServer");
        } catch (Exception e) {
        	throw new InternalException(e, "Connectivity Exception, verify Execution Agent is running and the right port is been used",
                    InternalException.INTERNAL_ERROR);
        }
    }

    /**
     * A null listener unregisters. The server is told before the local map changes, so if that
     * call throws, the map is left as it was.
     */
    void addMobileListener(String type, String xpath, MobileListener listener) {
        if (listener != null) {
            executeInternally("addXPathListener", type, xpath);
            listeners.put(type + ":" + xpath, listener);
        } else {
            executeInternally("removeXPathListener", type + ":" + xpath);
            listeners.remove(type + ":" + xpath);
        }
    }

    /**
     * Polls lockDevice every 2.5 seconds until timeout milliseconds pass and returns the locked
     * device's name; a 6000 ms timeout gives polls near 0, 2.5 and 5 seconds. If the saved
     * throwExceptionOnFailed was false, invalid input, licence failure and timeout all end in a
     * null return instead of an exception.
     */
    protected String waitForDevice(String query, int timeout) {
        long startTime = System.currentTimeMillis();
        boolean oldThrowExceptionOnFailed = this.throwExceptionOnFailed;
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            this.throwExceptionOnFailed = false;
            while (System.currentTimeMillis() - startTime < timeout) {
                try {
                    // If this throws, map keeps the previous poll's reply, which the checks below
                    // reuse.
                    map = executeInternally("lockDevice", query);
                } catch (Exception e) {
                    log(Level.WARN, "Could not lock the device", e);
                    if (oldThrowExceptionOnFailed && e instanceof InternalException) {
                        throw e;
                    }
                }
                // A true status means the lock succeeded; a false validXPath or license flag ends
                // polling at once, while any other reply just waits and retries.
                if (map.containsKey("status") && (Boolean) map.get("status")) {
                    report("wait For " + query, true);
                    return (String) map.get("name");
                } else if (map.containsKey("validXPath")
                        && !(Boolean) map.get("validXPath")) {
                    log(Level.ERROR, "XPath is Invalid: " + query, null);
                    report("waitForDevice - XPath is invalid", false);
                    throw new InternalException(null, "XPath is invalid",
                            InternalException.USER_INPUT_ERROR);
                } else if (map.containsKey("license")
                        && !(Boolean) map.get("license")) {
                    log(Level.ERROR, "License is not supported on this agent", null);
                    report("waitForDevice - License is not supported on this agent", false);
                    throw new InternalException(null, "License is not supported on this agent",
                            InternalException.OPERATION_FAILURE);
                }
                try {
                    Thread.sleep(2500);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before turning the interruption into
                    // STOP_BY_USER.
                    Thread.currentThread().interrupt();
                    throw new InternalException(e, e.getMessage(),
                            InternalException.STOP_BY_USER);
                }
            }
            report("waitForDevice - Timeout", false);
            throw new InternalException(null, "Timeout wait for device",
                    InternalException.OPERATION_FAILURE);
        } catch (Exception e) {
            if (oldThrowExceptionOnFailed && e instanceof InternalException) {
                throw (InternalException) e;
            }
        } finally {
            // Stores the last poll's reply under the name waitForDevice, so it is kept even when
            // the method returns null or throws.
            if (map != null && !map.isEmpty()) {
                keepLastResult(map, "waitForDevice");
            }

            this.throwExceptionOnFailed = oldThrowExceptionOnFailed;
        }
        return null;
    }

    /**
     * Goes through executeInternally, so a report whose reply has status false can itself throw
     * while throwExceptionOnFailed is set.
     */
    private void report(String message, boolean status) {
        executeInternally("report", message, status);
    }

    /**
     * Holds its own weak reference to the owner, so the loop ends once the owner has been
     * collected.
     */
    private class Monitor extends Thread {
        WeakReference<JavaClientBase> ref;
        private AtomicBoolean stop = new AtomicBoolean(false);
        Monitor (JavaClientBase master){
            super("Client monitor");
            setDaemon(true);
            stop.set(false);
            ref =new WeakReference<JavaClientBase>(master);
        }

        public void run() {
            JavaClientBase client = null;
            int pingLogCount = 0;
            int pingRetryCount = 0;
            while ((client = ref.get()) != null && !stop.get()) {
                try {
                    pingServer();
                    pingRetryCount = 0;
                    // Success is logged only on every eleventh ping: the counter passes 1 to 10
                    // silently, logs at 11 and resets to 0.
                    if (++pingLogCount > 10){
                        log(Level.DEBUG, "Client with clientId '"+ clientID +"' ping the server", null);
                        pingLogCount = 0;
                    }
                } catch (InternalException pingException) {
                    // Any success resets the count, and the fourth failure in a row stops the
                    // loop, which also makes executeInternally refuse further calls.
                    if (++pingRetryCount > 3){
                        stop.set(true);
                        log(Level.DEBUG, "Client with clientId '"+ clientID +"' throw exception on ping, stop the ping monitor", pingException);
                    }
                    log(Level.DEBUG, "Client with clientId '"+ clientID +"' throw exception on ping, retry count is "+ pingRetryCount, pingException);
                }
                // Drops the strong reference before sleeping, so the owner can be collected
                // between pings.
                client = null;
                try{
                    TimeUnit.SECONDS.sleep(1);
                } catch (InterruptedException e1) {
                }

                // Requests a collection so that an unreachable owner is cleared from the weak
                // reference and the loop condition sees null.
                Runtime.getRuntime().gc();
            }
            log(Level.DEBUG, "Client with clientId '"+ clientID +"' stop the ping monitor", null);
            stop.set(true);
        }

        /**
         * Called from executeInternally when the server reports clientReleased.
         */
        public void release() {
            stop.set(true);
        }

        /**
         * A monitor that was never started reports running; run sets stop on exit, so it reports
         * false after the loop ends for any reason.
         */
        public boolean isRunning() {
            return !stop.get();
        }

    }

    public void setLogger(ILogger logger) {
        this.logger = logger;
    }

    @Deprecated
    public void setLevel(Level level){
        this.loggerLevel = level;
    }
}
