package com.torlelin.client.file.transfer;

import com.torlelin.client.InternalException;
import com.torlelin.client.Utils;
import com.torlelin.client.log.ILogger;
import com.torlelin.client.log.Level;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.TrustStrategy;

public abstract class FileTransfer {
	protected static ILogger _log = Utils.initDefaultLogger(Level.INFO);
	private static final String SESSION_ID = "headless-sessionid";
	private ConnectionInfo connectionInfo;
	private Map<String, String> additionalInfo;
	
	public FileTransfer(ConnectionInfo connectionInfo) {
		this.connectionInfo = connectionInfo;
		this.additionalInfo = new HashMap<String, String>();
		addAdditionalInfo(SESSION_ID, connectionInfo.getSessionId());
	}
	
	public String executeRequest() {
		CloseableHttpClient httpclient = null;
		try {
			if(connectionInfo.isSecure()) {
				try {
					SSLContext sslContext = new SSLContextBuilder()
				    .loadTrustMaterial((KeyStore) null, (TrustStrategy) null)
				    .build();
					
					httpclient = HttpClients.custom()
							 	.setSSLContext(sslContext)
						    	.build();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
					throw new InternalException(e,"SSL connection to cloud server failed, NoSuchAlgorithmException",InternalException.INTERNAL_ERROR);
				} catch (KeyManagementException e) {
					e.printStackTrace();
					throw new InternalException(e,"SSL connection to cloud server failed, KeyManagementException",InternalException.INTERNAL_ERROR);
				} catch (KeyStoreException e) {
					e.printStackTrace();
					throw new InternalException(e,"SSL connection to cloud server failed, KeyStoreException",InternalException.INTERNAL_ERROR);
				}
			}
			else{
				httpclient = HttpClientBuilder.create().build();
			}
			
			String url = this.buildURL();

			HttpUriRequest httpRequest = buildRequest(url);
			injectAdditionalInfo(httpRequest);
			
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			return parseResponse(httpResponse.getStatusLine().getStatusCode(), httpResponse);
			
		} catch(Exception e) {
			_log.log(Level.WARN, e.getMessage(), e);
			throw new InternalException(e, e.getMessage(), InternalException.OPERATION_FAILURE);
		} finally {
			closeHttpClient(httpclient);
		}
	}

	private void closeHttpClient(CloseableHttpClient httpclient) {
		try {
			if (httpclient != null) {
				httpclient.close();
			}
		} catch (IOException e) {
			_log.log(Level.WARN, e.getMessage(), e);
		}
	}
	
	protected void injectAdditionalInfo(HttpMessage httpMessage) {
		if(this.additionalInfo != null) {
			for (Map.Entry<String, String> header : this.additionalInfo.entrySet()) {
				injectAdditionalInfo(httpMessage, header.getKey(), header.getValue());
			}
		}
	}
	
	private void injectAdditionalInfo(HttpMessage httpMessage, String headerKey, String headerValue) {
		httpMessage.addHeader(headerKey, headerValue);
	}

	protected boolean isRequestSuccessful(int statusCode, HttpResponse httpResponse) {
		return statusCode == 200 && httpResponse != null;
	}
	
	private String buildURL() throws IllegalArgumentException {
		String scheme = "";
		if (!this.connectionInfo.isSecure()) {
			scheme = "http";
		} else {
			scheme = "https";
		}
		return scheme + "://" + this.connectionInfo.getEhmHostOrIp() + ":" + this.connectionInfo.getEhmPort()
				+ this.connectionInfo.getUrlPathPrefix() + "/remoting/" + getContext();
	}

	protected String parseResponse(int statusCode, HttpResponse httpResponse) throws IOException, IllegalArgumentException {
		if(isRequestSuccessful(statusCode, httpResponse)) {
			return handleSuccessResponse(httpResponse);
		}
		else {
			return handleFailureResponse(httpResponse);
		}
	}
	
	protected void addAdditionalInfo(String key, String value) {
		this.additionalInfo.put(key, value);
	}
	
	protected abstract String getContext() throws IllegalArgumentException;

	protected abstract HttpUriRequest buildRequest(String url);
	
	protected abstract String handleFailureResponse(HttpResponse httpResponse) throws IOException, IllegalArgumentException;
	
	protected abstract String handleSuccessResponse(HttpResponse httpResponse) throws IOException, IllegalArgumentException;
}
