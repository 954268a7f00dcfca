package com.torlelin.client.file.transfer;

import com.torlelin.client.InternalException;
import com.torlelin.client.Utils;
import com.torlelin.client.log.ILogger;
import com.torlelin.client.log.Level;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * an abstract class that contains the common logic for downloading/uploading file from/to the cloud provider node.
 *
 */
public abstract class FileTransfer {

    protected static ILogger _log = Utils.initDefaultLogger(Level.INFO);
    private static final String SESSION_ID = "headless-sessionid";

    private ConnectionInfo connectionInfo;
    private Map<String,String> additionalInfo;

    public FileTransfer(ConnectionInfo connectionInfo) {
        this.connectionInfo = connectionInfo;
        // additional info holds the headers sent with every request, starting with the sessionId
        additionalInfo = new HashMap<String,String>();
        // The session id header is registered first and shares the map with later additions, so a
        // subclass adding the same key replaces it.
        addAdditionalInfo(SESSION_ID, connectionInfo.getSessionId());
    }

    public String executeRequest() {
        CloseableHttpClient httpclient = null;
        try {
            // create httpRequest
            httpclient = buildHttpClient();
            String url = buildURL();
            HttpUriRequest httpRequest = buildRequest(url);
            // Headers are added after the subclass builds the request, so every request carries
            // the session id whatever buildRequest sets.
            injectAdditionalInfo(httpRequest);
            
            HttpResponse httpResponse = httpclient.execute(httpRequest);
            return parseResponse(httpResponse.getStatusLine().getStatusCode(), httpResponse);
        } catch (Exception e) {
            _log.log(Level.WARN, e.getMessage(), e);
            // Every failure, including subclass IllegalArgumentException and non-200 handling
            // errors, reaches the caller as an OPERATION_FAILURE InternalException.
            throw new InternalException(e, e.getMessage(),
                    InternalException.OPERATION_FAILURE);
        } finally {
            // Runs on success and on failure, so each call builds and closes its own client and
            // none is reused.
            closeHttpClient(httpclient);
        }
    }

    private void closeHttpClient(CloseableHttpClient httpclient) {
        try {
            if (httpclient != null) {
                httpclient.close();
            }
        } catch (IOException e) {
        	// A close failure is only logged, so it never hides the result or the exception from
        	// the request itself.
        	_log.log(Level.WARN, e.getMessage(), e);
        }
    }

    protected void injectAdditionalInfo(HttpMessage httpMessage) {
        if (additionalInfo != null) {
            for (Map.Entry<String, String> header : additionalInfo
                    .entrySet()) {
            	injectAdditionalInfo(httpMessage, header.getKey(), header.getValue());
            }
        }
    }

    private void injectAdditionalInfo(HttpMessage httpMessage, String headerKey, String headerValue) {
        // addHeader appends rather than replaces, so a header already set by buildRequest is sent
        // twice.
        httpMessage.addHeader(headerKey, headerValue);
    }

    protected boolean isRequestSuccessful(int statusCode, HttpResponse httpResponse) {
        // Only 200 counts as success; any other 2xx status goes to handleFailureResponse.
        return statusCode == HttpStatus.SC_OK && httpResponse != null;
    }

    /**
     * Builds the request url, using https when the connection is secure and http otherwise.
     * 
     * @return url.
     * @throws IllegalArgumentException
     */
    private String buildURL() throws IllegalArgumentException {

        String scheme = connectionInfo.isSecure() ? "https" : "http";
        return scheme + "://" + connectionInfo.getEhmHostOrIp() + ":"
                + connectionInfo.getEhmPort() + connectionInfo.getUrlPathPrefix() + "/remoting/"
                + getContext();

    }

    private CloseableHttpClient buildHttpClient() {
        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
        if (connectionInfo.isSecure()) {
        
            // Only secure connections read JVM system properties (such as proxy and trust store
            // settings); plain http uses the builder defaults.
            httpClientBuilder.useSystemProperties();
        }
        return httpClientBuilder.build();
    }

    protected String parseResponse(int statusCode, HttpResponse httpResponse)
            throws IOException, IllegalArgumentException {
        if (isRequestSuccessful(statusCode, httpResponse)) {
            return handleSuccessResponse(httpResponse);
        } else {
            return handleFailureResponse(httpResponse);
        }
    }

    protected void addAdditionalInfo(String key, String val) {
        additionalInfo.put(key, val);
    }

    /**
     * @return the context of the request, appended to the remoting path.
     * @throws IllegalArgumentException
     */
    protected abstract String getContext() throws IllegalArgumentException;

    /**
     * build HttpRequest that matches the specific transfer command.
     * 
     * @return HttpUriRequest that match specific transfer command.
     */
    protected abstract HttpUriRequest buildRequest(String url);

    /**
     * perform the necessary operations for the particular file transfer case.
     * 
     * @param httpResponse
     * 
     * @return String.
     * @throws IllegalArgumentException
     * @throws IOException
     */
    protected abstract String handleSuccessResponse(HttpResponse httpResponse) throws IOException,
            IllegalArgumentException;

    /**
     * perform the necessary operations for the particular file transfer case.
     * 
     * @param httpResponse
     * @return String.
     * @throws IOException
     * @throws IllegalArgumentException
     */
    protected abstract String handleFailureResponse(HttpResponse httpResponse) throws IOException,
            IllegalArgumentException;
}
