/*
 * Sends requests to a cloud grid server's REST API to reserve a device, read device information
 * and release a reserved device. The server address can come from a URL or from separate host,
 * port and scheme values, and the credentials can come directly or from an access key unpacked by
 * KeyElements. Either way the address ends up in one base url that every request path is appended
 * to. Each request builds its own HTTP client but shares one HttpClientContext that carries
 * preemptive basic authentication. lockDeviceForExecution polls the server until a device is
 * granted, then returns an ExecutionClient bound to the node that holds the device. That client
 * can later be handed to releaseDeviceFromExecution.
 */
package com.torlelin.client;

import com.torlelin.client.log.ILogger;
import com.torlelin.client.log.Level;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.ws.commons.util.Base64;
import org.boon.json.JsonFactory;
import org.boon.json.ObjectMapper;

/**
 * One instance serves one server address and one set of credentials. Reservations and releases use
 * two separate monitors, so a release from another thread can run while a reservation loop is
 * waiting.
 */
public class GridClient {
	private static final String REST_API_PREFIX = "/api/v1/grid";
	private static final String REST_API_LOCK_DEVICE = "/wait-for-device";
	private static final String REST_API_GET_DEVICES = "/get-devices-information";
	private static final String REST_API_RELEASE_DEVICE = "/release-device";

	static {
		// boon 0.34 reads String internals that newer JDKs lay out differently; without this its first fromJson fails.
		if (System.getProperty("org.boon.faststringutils.disable") == null) {
			System.setProperty("org.boon.faststringutils.disable", "true");
		}
	}

	/**
	 * Created by initDefaultLogger in the base constructor, so every constructor path has it
	 * before any request is made.
	 */
	private ILogger logger;
	private String userName;
	private String password;
	private String projectName;
	/**
	 * True only for an https scheme. It selects the SSL client in both request methods and the
	 * scheme of the host registered for authentication.
	 */
	private boolean isSecured;
	private String domain;
	private int port;
	private String url;
	/**
	 * Threshold for the default logger. The base constructor sets it to INFO.
	 */
	private Level loggerLevel = null;
	/**
	 * Monitor that serializes lockDeviceForExecution calls on this instance.
	 */
	private Object lockReserve = new Object();
	/**
	 * Monitor that serializes releaseDeviceFromExecution calls on this instance. It is independent
	 * of lockReserve.
	 */
	private Object lockRelease = new Object();

	/**
	 * The same context object is passed to every request made by this instance, so its credentials
	 * and auth cache are shared by all calls.
	 */
	HttpClientContext context = HttpClientContext.create();

	/**
	 * Every public constructor chains here. It sets up logging and credentials, and the caller
	 * must fill in isSecured, domain, port and url afterwards.
	 */
	private GridClient(String userName, String password, String projectName) {
		initDefaultLogger();
		this.loggerLevel = Level.INFO;
		this.userName = userName;
		this.password = password;
		this.projectName = projectName;
	}


	/**
	 * The access key is unpacked by KeyElements.getElementsFromKeyText. A malformed or expired key
	 * throws RuntimeException before any field is set.
	 */
	private GridClient(String accessKey, String url) {
		this(KeyElements.getElementsFromKeyText(accessKey), url);
	}

	private GridClient(KeyElements keyElements , String url) {
		this(keyElements.getUserName(), keyElements.getPlainPassword(),
				keyElements.getProjectName(), url);
	}

	/**
	 * A GridClient used for invoking commands of the cloud server
	 * REST API
	 * 
	 * @param userName
	 *            The cloud user name
	 * @param password
	 *            The cloud password
	 * @param projectName
	 *            The cloud project name
	 * @param url
	 *            The cloud server url, for example "https://cloud.example"
	 */
	public GridClient(String userName, String password, String projectName, String url){
		this(userName, password, projectName);

		// Remove trailing slash
		if (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		isSecured = url.toLowerCase().startsWith("https://");//Checking whether is secured connection(only HTTPS is secured connection)
		String[] urlSplit = url.split("://");
		String urlNoScheme = urlSplit[urlSplit.length - 1];

		// Only the first two colon-separated parts are used. The port part must be digits alone,
		// so "host:8090/path" makes Integer.parseInt throw NumberFormatException.
		String[] hostAndPort = urlNoScheme.split(":");
		domain = hostAndPort[0];
		if (hostAndPort.length > 1) {
			port = Integer.parseInt(hostAndPort[1]);
		} else {
			// No port in url, use the default port of the scheme
			port = isSecured ? 443 : 80;
		}

		// The URL is rebuilt from its parts rather than kept as given, so any path after the host
		// is not part of url.
		this.url = buildURL(domain, port, isSecured);
	}


	/**
	 * Same key unpacking as the URL variant, but the address parts are used exactly as given.
	 */
	private GridClient(String accessKey, String domain, int port, boolean isSecured) {
		this(KeyElements.getElementsFromKeyText(accessKey), domain, port, isSecured);
	}

	private GridClient(KeyElements keyElements, String domain, int port, boolean isSecured) {
		this(keyElements.getUserName(), keyElements.getPlainPassword(), keyElements.getProjectName(), domain, port, isSecured);
	}


	/**
	 * A GridClient used for invoking commands of the cloud server
	 * REST API
	 * 
	 * @param userName
	 *            The cloud user name
	 * @param password
	 *            The cloud password
	 * @param projectName
	 *            The cloud project name
	 * @param domain
	 *            The cloud domain, for example "cloud.example"
	 * @param port
	 *            The cloud port
	 * @param isSecured
	 *            Whether to connect with https
	 */
	public GridClient(String userName, String password, String projectName, String domain, int port, boolean isSecured) {
		// Nothing is parsed or validated here. Domain, port and scheme go straight into the fields
		// and into url.
		this(userName, password, projectName);
		this.isSecured = isSecured;
		this.domain = domain;
		this.port = port;
		this.url = buildURL(domain, port, isSecured);
	}

	private static String buildURL(String domain, int port, boolean isSecured) {
		StringBuilder sb = new StringBuilder();
		sb.append(isSecured ? "https://" : "http://");
		sb.append(domain);
		sb.append(":");
		sb.append(port);
		return sb.toString();
	}

	public static void main(String[] args) {

	}

	private String getFullURL(String request) {
		StringBuilder sb = new StringBuilder();
		sb.append(url);
		sb.append(REST_API_PREFIX);
		sb.append(request);
		return sb.toString();
	}

	/**
	 * Sets up preemptive basic authentication. A BasicScheme is cached for the target host, so
	 * credentials go out with the first request instead of after a challenge. The credentials
	 * apply to AuthScope.ANY. The host, port and scheme here are the same fields that built url,
	 * so they match the request target.
	 */
	private HttpClientContext getHttpClientContext() {
		if (context.getAuthSchemeRegistry() == null) {
			HttpHost targetHost = new HttpHost(domain, port, isSecured ? "https" : "http");
			CredentialsProvider credsProvider = new BasicCredentialsProvider();
			credsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(userName, password));
			AuthCache authCache = new BasicAuthCache();
			authCache.put(targetHost, new BasicScheme());

			context.setCredentialsProvider(credsProvider);
			context.setAuthCache(authCache);
		}

		return context;
	}

	/**
	 * Sent as gridClientVersion with every reservation request. Subclasses may override it.
	 */
	protected String getVersion() {
		return "10.8";
	}

	/**
	 * Only written to the log after a successful reservation.
	 */
	protected String getVersionWithBuild() {
		return "10.8.10";
	}


	/**
	 * A fresh HTTP client is built for each call and closed after it. An IOException is logged,
	 * and the call returns an empty string instead of throwing. SSL setup errors are thrown as InternalException.
	 */
	private String postRequest(String request, List params) {
		// The body is read whatever the HTTP status, so the caller receives error bodies too.
		// params is expected to hold name-value pairs, which are sent form-encoded.
		String json = "";
		CloseableHttpClient client = null;
		if (isSecured) {
			try {
				SSLContext sslContext = new SSLContextBuilder().build();
				client = HttpClients.custom().setSSLContext(sslContext).build();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				throw new InternalException(e, "SSL connection to cloud server failed, NoSuchAlgorithmException", InternalException.INTERNAL_ERROR);
			} catch (KeyManagementException e) {
				e.printStackTrace();
				throw new InternalException(e, "SSL connection to cloud server failed, KeyManagementException", InternalException.INTERNAL_ERROR);
			}
		}
		else {
			client = HttpClientBuilder.create().build();
		}
		try {
			HttpPost post = new HttpPost(getFullURL(request));
			// The project header is sent only when a non-empty project name is known.
			if ((projectName != null) && (!projectName.isEmpty())) {
				post.setHeader("projectName", projectName);
			}
			post.setEntity(new UrlEncodedFormEntity(params));
			HttpResponse response = client.execute(post, getHttpClientContext());
			json = IOUtils.toString(response.getEntity().getContent());
		} catch (IOException e) {
			logger.log(Level.ERROR, "Post request " + request + " failed, Failed to get response from server\n" +
					"Please verify your domain, port and secured flag are correct.", null);
		} finally {
			// The client is closed after every call, so no connections are reused between
			// requests.
			IOUtils.closeQuietly(client);
		}

		return json;
	}


	/**
	 * Same contract as postRequest: an empty string on IOException, and InternalException on SSL
	 * setup errors.
	 */
	private String getRequest(String request) {
		String json = "";
		CloseableHttpClient client = null;
		if (isSecured) {
			try {
				SSLContext sslContext = new SSLContextBuilder().build();
				client = HttpClients.custom().setSSLContext(sslContext).build();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				throw new InternalException(e, "SSL connection to cloud server failed, NoSuchAlgorithmException", InternalException.INTERNAL_ERROR);
			} catch (KeyManagementException e) {
				e.printStackTrace();
				throw new InternalException(e, "SSL connection to cloud server failed, KeyManagementException", InternalException.INTERNAL_ERROR);
			}
		}
		else {
			client = HttpClientBuilder.create().build();
		}
		try {
			// Unlike the POST path, the caught exception is passed to the logger, so its stack
			// trace is printed.
			HttpGet get = new HttpGet(getFullURL(request));
			if ((projectName != null) && (!projectName.isEmpty())) {
				get.setHeader("projectName", projectName);
			}
			HttpResponse response = client.execute(get, getHttpClientContext());
			json = IOUtils.toString(response.getEntity().getContent());

		} catch (IOException e) {
			logger.log(Level.ERROR, "Get request " + request + " failed", e);
		} finally {
			IOUtils.closeQuietly(client);
		}

		return json;
	}

	/**
	 * Call this method in order to establish a connection to a device on the cloud server
	 * @param testName - The cloud test name
	 * @param deviceQuery - device query. Mandatory. Example device query structure:
	 * platformVersion:4.4.2
	 * @param reservationTimeInMinutes - the time in minutes that the device will be reserved.
	 * @param timeout - operation timeout in milliseconds.
	 * @return null if timeout or Client
	 */

	public Client lockDeviceForExecution(String testName, String deviceQuery, int reservationTimeInMinutes, long timeout){

		// Only one reservation runs per instance at a time. A second caller blocks until the first
		// returns, which can take up to the first caller's whole timeout.
		synchronized (lockReserve) {
			// Start executing the query and wait for connection
			long startTime = System.currentTimeMillis();
			String status = null;
			String message = null;
			Map data = null;
			String ehmHostOrIp = null;
			String ehmPort = null;
			String ehmExternalHostOrIp = null;
			String ehmExternalPort = null;
			String sessionId = null;
			String urlPathPrefix = "";
			Client client = null;
			boolean ehmSecured = false;

			// timeout is in milliseconds and is checked only before each request. A request or a
			// 2.5 s wait that starts just before the deadline can therefore run past it. If
			// timeout is zero or negative, no request is sent and null is returned.
			while (timeout > (System.currentTimeMillis() - startTime)) {

				// Execute command
				List params = new ArrayList(4);
				params.add(new BasicNameValuePair("testName", testName));
				params.add(new BasicNameValuePair("deviceQuery", deviceQuery));
				params.add(new BasicNameValuePair("reservationTimeInMinutes",
						"" + reservationTimeInMinutes));
				params.add(new BasicNameValuePair("gridClientVersion",
						getVersion()));
				if (sessionId != null && !sessionId.isEmpty()) {
					params.add(new BasicNameValuePair("sessionId", sessionId));
				}
				// If the response is not a map, has no status, or is SUCCESS with empty data,
				// nothing below matches. The loop then asks again at once, without the queued
				// wait.
				String json = postRequest(REST_API_LOCK_DEVICE, params);

				// Convert json to status - data
				ObjectMapper mapper = JsonFactory.create();
				Object obj = mapper.fromJson(json);
				if (obj instanceof Map) {
					Map<String, Object> map = (Map<String, Object>) obj;
					status = map.get("status") != null ? map.get("status").toString() : null;
					if (status != null && !status.isEmpty()){
						message = (String) map.get("message");

						if (status.equals("SUCCESS")) {
							data = (Map) map.get("data");
							if (data != null && !data.isEmpty()) {
								sessionId = (String) data.get("sessionId");
								ehmHostOrIp = (String) data.get("ehmHostOrIp");
								ehmPort = (String) data.get("ehmPort");
								ehmExternalHostOrIp = (String) data.get("ehmExternalHostOrIp");
								ehmExternalPort = (String) data.get("ehmExternalPort");

								Object securedFlag = data.get("ehmSecured");
								if (securedFlag != null) {
									ehmSecured = Boolean.valueOf(securedFlag.toString());
								}


								Object urlPrefixObj = data.get("ehmUrlPrefix");
								if (urlPrefixObj != null) {
									urlPathPrefix = urlPrefixObj.toString();
								}

								// The node address is chosen in one of three ways. With a URL
								// prefix, the cloud's own domain, port and scheme are used. If a
								// differing external address is present and answers a ping, it is
								// used. Otherwise the internal address is kept.
								if (urlPathPrefix != null && !urlPathPrefix.isEmpty()) {
									// With a url prefix the node is reached through the cloud domain
									ehmHostOrIp = domain;
									ehmPort = port + "";
									ehmSecured = isSecured;
								} else if (
										!(ehmHostOrIp.equals(ehmExternalHostOrIp) && ehmPort.equals(ehmExternalPort)) &&
												(ehmExternalHostOrIp != null && !ehmExternalHostOrIp.isEmpty() &&
														ehmExternalPort != null && !ehmExternalPort.isEmpty())
										) {
									//Try to ping the external port
									PingJavaClient pingExternalClient = new PingJavaClient(ehmExternalHostOrIp, Integer.parseInt(ehmExternalPort), ehmSecured, sessionId, urlPathPrefix);
									// The external address replaces the internal one only when
									// pingServer returns without throwing. A failed ping only logs
									// and keeps the internal pair.
									try {
										pingExternalClient.pingServer();
										ehmHostOrIp = ehmExternalHostOrIp;
										ehmPort = ehmExternalPort;
									} catch (Exception e) {
										logger.log(Level.ERROR, "Failed to connect to ExternalHost, try to use Internal address", null);
									}
								}

								// The ExecutionClient receives this GridClient together with the
								// chosen node address, session id and URL prefix.
								client = new ExecutionClient(this, ehmHostOrIp, Integer.parseInt(ehmPort), ehmSecured, sessionId, urlPathPrefix);

								// Update links
								String scheme = (ehmSecured ? "https" : "http") + "://";
								String link = "Link for view: " + scheme + ehmHostOrIp + ":" + ehmPort + urlPathPrefix ;
								message = message.replace("Link for view: ", link);

								logger.log(Level.INFO, message, null);
								logger.log(Level.INFO, "The method lockDeviceForExecution creating client, HostOrIp: " + ehmHostOrIp + ", Port: " + ehmPort + ", secure: "+ ehmSecured, null);
								logger.log(Level.INFO, "Client version: " + getVersionWithBuild(), null);

								// Lock the reserved device on the node, with at least 20 seconds timeout
								long currentExecutionTime = System.currentTimeMillis() - startTime;
								// The lock timeout is the time spent so far, but never less than
								// 20000 ms. An elapsed 7000 ms gives 20000, and an elapsed 45000
								// ms gives 45000.
								int timeToLockDevice = (int) Math.max(currentExecutionTime, 20000);
								logger.log(Level.DEBUG, "The method lockPreReservedDevice run with timeout '" + timeToLockDevice + "'", null);
								try {
									// If locking on the node fails, the session is released
									// through the server before the failure is rethrown as
									// InternalException with the original cause.
									client.lockPreReservedDevice(timeToLockDevice);
								} catch (Exception ex) {
									// You need to release the device from the node, If failed to lock it.
									releaseDeviceFromExecution(client);
									logger.log(Level.ERROR, "The method lockPreReservedDevice failed, Grid Node was released", null);
									throw new InternalException(ex, "The method lockPreReservedDevice failed, Grid Node was released.", InternalException.INTERNAL_ERROR);
								}
								logger.log(Level.INFO, "The method lockDeviceForExecution success with sessionId '" + sessionId + "'", null);
								return client;
							}
						} else if (status.equals("QUEUED")) {
							try {
								data = (Map) map.get("data");
								if (data != null && !data.isEmpty()) {
									// The queued message is logged at INFO only on the first
									// QUEUED answer, before any sessionId is known. Later polls
									// log only at DEBUG.
									if (sessionId == null || sessionId.isEmpty()) {
										logger.log(Level.INFO, "The method lockDeviceForExecution queued with sessionId '" +
												data.get("sessionId") + "' \n and message: " + message, null);
									}
									sessionId = (String) data.get("sessionId");
								}
								logger.log(Level.DEBUG, "The method lockDeviceForExecution queued with sessionId '" +
										sessionId + "' \n and message: " + message, null);
								// Wait before asking again

								Thread.sleep(2500);
								continue;
							} catch (InterruptedException e) {
								logger.log(Level.DEBUG, "Interrupted waiting for first ping", e);
								// The interrupt flag is restored before the interruption is turned
								// into an InternalException with the STOP_BY_USER code.
								Thread.currentThread().interrupt();
								throw new InternalException(e, e.getMessage(), InternalException.STOP_BY_USER);
							}
						} else {
							// Any non-empty status other than SUCCESS or QUEUED ends the
							// reservation at once with the server's message.
							String errorMessage = "The lockDeviceForExecution failed with error: '" + message + "'";
							logger.log(Level.ERROR, errorMessage, null);
							throw new InternalException(null, errorMessage, InternalException.INTERNAL_ERROR);
						}
					}
				}
			}

			// Reached only when the deadline passes without SUCCESS or an error status, so callers
			// must handle a null result.
			logger.log(Level.WARN, "The method lockDeviceForExecution with device query '" + deviceQuery + "' command was timeout", null);
			return null;
		}
	}

	/**
	 * @return Information about the devices in the cloud.
	 */
	public synchronized String getDevicesInformation() {
		// Synchronized on the instance itself, separately from the reservation and release
		// monitors.
		String res = "";
		String json = getRequest(REST_API_GET_DEVICES);
		ObjectMapper mapper = JsonFactory.create();
		Object obj = mapper.fromJson(json);
		if (obj != null && obj instanceof Map) {
			Map<? extends String, ? extends Object> map = (Map<? extends String, ? extends Object>) obj;
			Object data = map.get("data");
			// The result is the response's data field converted with toString(). It is an empty
			// string when the response is not a map or has no data.
			res = data != null ? data.toString() : "";
		} else {
			logger.log(Level.ERROR, "getDevicesInformation command return wrong response.", null);
		}
		return res != null ? res : "";
	}

	/**
	 * Call this method in order to release device from current execution.
	 * @param client - is valid ExecutionClient
	 * @return json response
	 */
	public String releaseDeviceFromExecution(Client client) {

		String res;
		synchronized (lockRelease) {
			String sessionId = null;
			// A session id is available only from an ExecutionClient. A null client, any other
			// Client, or an ExecutionClient without a session id makes the method throw before any
			// request is sent.
			if (client != null && client instanceof ExecutionClient) {
				ExecutionClient executorClient = (ExecutionClient) client;
				sessionId = executorClient.getSessionId();
			}
			if (sessionId == null || sessionId.isEmpty()) {
				logger.log(Level.ERROR, "The method releaseDeviceFromExecution failed, client is invalid.", null);
				throw new InternalException(null, "The method releaseDeviceFromExecution failed, client is invalid.", InternalException.INTERNAL_ERROR);
			}

			List params = new ArrayList(1);
			params.add(new BasicNameValuePair("sessionId", sessionId));
			// The raw server response is returned. It is an empty string when postRequest hit an
			// IOException.
			res = postRequest(REST_API_RELEASE_DEVICE, params);
		}
		return res;
	}

	private void initDefaultLogger(){
		// Default logger used by every method of this class. It prints a timestamp, the thread
		// name and the message.
		logger = new ILogger() {
			@Override
			public void log(Level level, Object msg, Throwable trw) {
				if (level == null) {
					System.err.println("Message logged with null Level: " + msg);
					return;
				}
				Date date = new Date();
				// A message passes when its level is ordered at or after loggerLevel in the Level
				// enum. DEBUG, INFO and ALL go to standard output, and WARN, ERROR and FATAL go to
				// standard error.
				if (level.compareTo(loggerLevel) >= 0) {
					switch (level) {
						case ALL:
						case DEBUG:
						case INFO:
							System.out.println(date + " [" + Thread.currentThread().getName() + "] " + msg);
							if (trw != null) {
								trw.printStackTrace(System.out);
							}
							break;
						case WARN:
						case ERROR:
						case FATAL:
							System.err.println(date + " [" + Thread.currentThread().getName() + "] " + msg);
							if (trw != null) {
								trw.printStackTrace(System.err);
							}
							break;
					}
				}
			}};
	}
	/**
	 * A single zero byte that separates the fields of a decoded access key.
	 */
	public static final byte[] SEP = new byte[]{0};
	/**
	 * The user name, project name, password and expiry unpacked from one access key.
	 */
	public static class KeyElements {
		private String userName, projectName, plainPassword;
		/**
		 * Expiry in seconds. It is compared against the clock after multiplying by 1000.
		 */
		private Long expiresTimestamp;

		private KeyElements(String userName, String projectName, String plainPassword, Long expiresTimestamp){
			this.userName = userName;
			this.projectName = projectName;
			this.plainPassword = plainPassword;
			this.expiresTimestamp = expiresTimestamp;
		}

		/**
		 * The key is Base64 text that decodes to user, project and password separated by zero
		 * bytes, followed by a decimal expiry in seconds. Text that is not valid Base64 throws
		 * RuntimeException wrapping the decoding error.
		 */
		public static KeyElements getElementsFromKeyText(String keyText){
			byte[] decodedSpecial = null;

			try {
				decodedSpecial = Base64.decode(keyText);
			} catch (Base64.DecodingException e) {
				throw new RuntimeException(e);
			}
			// Each search for a separator starts just after the previous one. Any missing
			// separator makes the key rejected with "bad key text".
			int sep1index = ArrayUtils.indexOf(decodedSpecial, SEP[0]);
			int sep2index = ArrayUtils.indexOf(decodedSpecial, SEP[0], sep1index + 1);
			int sep3index = ArrayUtils.indexOf(decodedSpecial, SEP[0], sep2index + 1);
			if (sep1index == -1 || sep2index == -1 || sep3index == -1) {
				throw new RuntimeException("bad key text");
			}
			String user = new String(ArrayUtils.subarray(decodedSpecial, 0, sep1index), Charset.forName("UTF-8"));
			String proj = new String(ArrayUtils.subarray(decodedSpecial, sep1index + 1, sep2index), Charset.forName("UTF-8"));
			String pass = new String(ArrayUtils.subarray(decodedSpecial, sep2index + 1, sep3index), Charset.forName("UTF-8"));
			// Everything after the third separator must parse as a long. An extra zero byte or any
			// non-digit there makes Long.valueOf throw NumberFormatException.
			Long expiry = Long.valueOf(new String(ArrayUtils.subarray(decodedSpecial, sep3index + 1, decodedSpecial.length), Charset.forName("UTF-8")));
			// The expiry is checked here, so only unexpired keys are returned. For example, an
			// expiry of 1000 becomes 1,000,000 ms and is long past, so the key is rejected.
			if (System.currentTimeMillis() > expiry * 1000) {
				throw new RuntimeException("access Key has expired");
			}

			return new KeyElements(user, proj, pass, expiry);
		}

		public String getUserName() {
			return userName;
		}

		public String getProjectName() {
			return projectName;
		}

		public String getPlainPassword() {
			return plainPassword;
		}

		public Long getExpiresTimestamp() {
			return expiresTimestamp;
		}
	}

}
