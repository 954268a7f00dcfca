/*
 * Client of type "JavaPing" for checking reachability: its helper never starts the ping monitor,
 * and pingServer reports any failure as one connectivity InternalException.
 */
package com.torlelin.client;

public class PingJavaClient extends JavaClientBase {
	private JavaClientInternals internals;
	
	PingJavaClient(String host, int port, boolean secured) {
		// No session ID is used, so no client ID is sent with calls.
		internals = new JavaClientInternals(host, port, secured, false, this);
	}

	PingJavaClient(String host, int port, boolean secured, String sessionId, String urlPrefix) {
		internals = new JavaClientInternals(host, port, secured, sessionId, urlPrefix, this);	    
	}
	
    public void pingServer() {
		try {
			internals.pingServer();
		} catch (Exception e) {
			throw new InternalException(e,
					"Connectivity Exception, Failed to connect to External Host",
					InternalException.INTERNAL_ERROR);
		}
    }

	@Override
	protected String getClientType() {
		return "JavaPing";
	}

	@Override
	protected String getVersion() {
		return "10.8";
	}
}
