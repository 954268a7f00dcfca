package com.torlelin.client.file.transfer;

import com.torlelin.client.Utils;

public class ConnectionInfo {
	private String ehmHostOrIp;
	private String sessionId;
	private int ehmPort;
	private String urlPathPrefix;
	private boolean isSecure;

	public ConnectionInfo(String ehmHostOrIp, String sessionId, int ehmPort, String urlPrefix, boolean isSecure) {
		this.ehmHostOrIp = ehmHostOrIp;
		this.sessionId = sessionId;
		this.ehmPort = ehmPort;
		this.urlPathPrefix = Utils.fixUrlPathPrefix(urlPrefix);
		this.isSecure = isSecure;
	}

	public String getEhmHostOrIp() {
		return ehmHostOrIp;
	}

	public void setEhmHostOrIp(String ehmHostOrIp) {
		this.ehmHostOrIp = ehmHostOrIp;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public int getEhmPort() {
		return ehmPort;
	}

	public void setEhmPort(int ehmPort) {
		this.ehmPort = ehmPort;
	}

	public boolean isSecure() {
		return isSecure;
	}

	public void setSecure(boolean secure) {
		isSecure = secure;
	}

	public String getUrlPathPrefix() {
		return urlPathPrefix;
	}

	@Override
	public String toString(){
		return ehmHostOrIp + ":" + ehmPort + " " + urlPathPrefix + "; session-ID: " + sessionId;
	}
}
