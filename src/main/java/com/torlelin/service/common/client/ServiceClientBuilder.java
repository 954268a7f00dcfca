package com.torlelin.service.common.client;

import com.torlelin.service.common.BasicCredentials;
import com.torlelin.service.common.Credentials;
import com.torlelin.service.common.ServiceUri;

import java.net.URI;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.StandardHttpRequestRetryHandler;
import org.apache.http.message.BasicHeader;
import org.apache.http.ssl.SSLContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builder for building REST service client using embedded raw HttpClient.
 */
public class ServiceClientBuilder<T, C> {
    /**
     * Default request configuration, all timeouts are defined as 30 seconds.
     * Use this value instead of hard-coding it.
     */
    public static final RequestConfig DEFAULT_REQUEST_CONFIG = RequestConfig.custom()
            .setConnectTimeout(30_000)
            .setSocketTimeout(30_000)
            .setConnectionRequestTimeout(30_000)
            .setCookieSpec(CookieSpecs.IGNORE_COOKIES)
            .build();
    /**
     * The same value bounds both the whole pool and each route, so one host can use every
     * connection.
     */
    public static final int DEFAULT_MAX_CONNECTIONS = 40;

    private static final Logger log = LoggerFactory.getLogger(ServiceClientBuilder.class);

    private final HttpClientBuilder builder = HttpClientBuilder.create()
            .setMaxConnTotal(DEFAULT_MAX_CONNECTIONS)
            .setMaxConnPerRoute(DEFAULT_MAX_CONNECTIONS)
            // retry up to 2 times, also requests that were already sent
            .setRetryHandler(new StandardHttpRequestRetryHandler(2, true))
            // keep connections alive for at most 60 seconds
            .setKeepAliveStrategy(createLimitedConnectionKeepAliveStrategy(60_000));

    private RequestConfig requestConfig;

    private final ServiceClientFactory<C, T> factory;
    private HttpHost target;
    private String prefix;

    /**
     * Example with a 60000 ms limit: a server asking for 120000 ms gets 60000, one asking for
     * 10000 gets 10000, and no header gives 60000.
     */
    private static ConnectionKeepAliveStrategy createLimitedConnectionKeepAliveStrategy(
            long maxKeepAliveTime
    ) {
        return (response, context) -> {
            long duration = DefaultConnectionKeepAliveStrategy.INSTANCE
                    .getKeepAliveDuration(response, context);
            // no keep-alive header gives -1, "indefinitely": keep the limit then
            return duration < 0 ? maxKeepAliveTime : Math.min(duration, maxKeepAliveTime);
        };
    }

    public ServiceClientBuilder(ServiceClientFactory<C, T> factory) {
        this(factory, Collections.emptySet());
    }

    @SuppressWarnings("rawtypes")
    public ServiceClientBuilder(Function<CloseableHttpClient, T> factory) {
        // Clients built through a plain function need no target, because needTarget excludes this
        // adapter.
        this((ServiceClientFactory<C, T>) new ServiceClientFactory1Adapter(factory), Collections.emptySet());
    }

    public ServiceClientBuilder(ServiceClientFactory<C, T> factory,
                                ServiceClientOption... options) {
        this(factory, optionsAsSet(options));
    }

    private static Set<ServiceClientOption> optionsAsSet(ServiceClientOption[] options) {
        // A null or empty array gives an empty set. EnumSet drops repeated options.
        if (options == null || options.length == 0) {
            return Collections.emptySet();
        }
        EnumSet<ServiceClientOption> set = EnumSet.noneOf(ServiceClientOption.class);
        Collections.addAll(set, options);
        return set;
    }

    public ServiceClientBuilder(ServiceClientFactory<C, T> factory,
                                Set<ServiceClientOption> options) {
        this.factory = factory;
        // A null set throws NullPointerException here. System properties are read unless opted
        // out, and redirects are followed only when ENABLE_REDIRECTS is given.
        if (!options.contains(ServiceClientOption.NO_SYSTEM_PROPERTIES)) {
            builder.useSystemProperties();
        }
        if (!options.contains(ServiceClientOption.ENABLE_REDIRECTS)) {
            builder.disableRedirectHandling();
        }
    }

    /**
     * Returns the raw CloseableHttpClient. Target, prefix and config are ignored, so build() works
     * without setTarget.
     */
    public static final ServiceClientFactory<Void, CloseableHttpClient> HTTP_CLIENT_FACTORY =
            new ServiceClientFactory1Adapter<>(Function.identity());

    /**
     * Configure target host for the HTTP client, a shortcut to the {@link
     * #setTarget(HttpHost)}.
     * @param host target host
     * @param port target port
     */
    public ServiceClientBuilder<T, C> setTarget(String host, int port) {
        return setTarget(new HttpHost(host, port));
    }

    /**
     * Configure target host for the HTTP client. If the target already contains
     * the path part use {@link #setTarget(URI)} instead.
     * @param target target host
     */
    public ServiceClientBuilder<T, C> setTarget(HttpHost target) {
        // Leaves any prefix set earlier unchanged, unlike the URI and ServiceUri variants, which
        // replace both.
        this.target = Objects.requireNonNull(target);
        return this;
    }

    /**
     * Configure target host and service prefix for the HTTP client.
     * @param uri service URI
     */
    public ServiceClientBuilder<T, C> setTarget(ServiceUri uri) {
        this.target = ServiceUriUtils.getHttpHost(uri);
        this.prefix = uri.getPrefix();
        return this;
    }

    /**
     * Configure target host and service prefix for the HTTP client.
     * @param uri HTTP host with prefix in the path
     */
    public ServiceClientBuilder<T, C> setTarget(URI uri) {
        this.target = URIUtils.extractHost(uri);
        this.prefix = ServiceUri.normalizePathPrefix(uri.getPath());
        return this;
    }

    /**
     * Extract path from URI, with all trailing slashes removed to properly
     * construct URLs.
     * @param uri URI to extract path from
     * @return URI path without trailing slashes
     * @deprecated use {@link #setTarget(URI)} that does this job
     */
    @Deprecated
    public static String extractPath(URI uri) {
        String path = uri.getPath();
        // Example: "/api//" gives "/api", "/" gives "", and a null path gives "".
        return (path != null) ? path.replaceFirst("/+$", "") : "";
    }

    public ServiceClientBuilder<T, C> setPrefix(String prefix) {
        this.prefix = prefix;
        return this;
    }

    /**
     * Configure default request configuration that will
     * be used as default for each request.
     * @param requestConfig default request configuration
     */
    public ServiceClientBuilder<T, C> setDefaultRequestConfig(RequestConfig requestConfig) {
        this.requestConfig = requestConfig;
        return this;
    }

    /**
     * Set the socket, connect and connection request timeouts on client.
     */
    public ServiceClientBuilder<T, C> setTimeout(long timeout) {
        // Starts from the current or default config, so the cookie setting survives. Values above
        // Integer.MAX_VALUE wrap on the int cast. A later setDefaultRequestConfig replaces the
        // whole result.
        requestConfig = RequestConfig.copy(requestConfig == null ? DEFAULT_REQUEST_CONFIG : requestConfig)
                .setSocketTimeout((int) timeout)
                .setConnectTimeout((int) timeout)
                .setConnectionRequestTimeout((int) timeout)
                .build();
        return this;
    }

    public ServiceClientBuilder<T, C> setMaxConnections(int maxConnections) {
        // One value for both limits, matching DEFAULT_MAX_CONNECTIONS handling.
        this.builder.setMaxConnPerRoute(maxConnections);
        this.builder.setMaxConnTotal(maxConnections);
        return this;
    }

    public ServiceClientBuilder<T, C> setSslContext(SSLContext sslContext) {
        // setSslContext, setTrustStrategy and trustAll all set the same SSL context, so the last
        // call wins.
        this.builder.setSSLContext(sslContext);
        return this;
    }

    public ServiceClientBuilder<T, C> setTrustStrategy(TrustStrategy trustStrategy) {
        try {
            // A null key store loads the JVM's default trust material. The strategy is consulted
            // before that default check.
            SSLContext context = SSLContexts.custom()
                    .loadTrustMaterial(null, trustStrategy)
                    .build();
            this.builder.setSSLContext(context);
        } catch (GeneralSecurityException e) {
            // Only logged. The builder keeps whatever SSL context it had before.
            log.error("Error building SSLContext", e);
        }
        return this;
    }

    public ServiceClientBuilder<T, C> setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        this.builder.setSSLHostnameVerifier(hostnameVerifier);
        return this;
    }

    /**
     * Accepts any certificate chain and any hostname for every connection this client makes.
     */
    public ServiceClientBuilder<T, C> trustAll() {
        setTrustStrategy(TrustAllStrategy.INSTANCE);
        setHostnameVerifier(NoopHostnameVerifier.INSTANCE);
        return this;
    }

    /**
     * Set basic authentication credentials.
     * @deprecated use {@link #setBasicAuthentication(String, String)}
     */
    @Deprecated
    public ServiceClientBuilder<T, C> setBasicAuthenticationCredentials(String username, String password) {
        return setBasicAuthentication(username, password);
    }

    /**
     * Set basic authentication credentials.
     */
    public ServiceClientBuilder<T, C> setBasicAuthentication(String username, String password) {
        return setCredentials(new BasicCredentials(username, password));
    }

    /**
     * Set HTTP authentication header to use it for each client request.
     * @param authenticationHeader authentication HTTP header
     * @deprecated use {@link #setCredentials(Credentials)}
     */
    @Deprecated
    public ServiceClientBuilder<T, C> setAuthentication(String authenticationHeader) {
        return setCredentials(() -> authenticationHeader);
    }

    /**
     * Add credentials to the HTTP client as default headers.
     * @param credentials object that provides credentials
     */
    public ServiceClientBuilder<T, C> setCredentials(Credentials credentials) {
        List<BasicHeader> headers = new ArrayList<>();
        // Headers are taken once, now. Later changes inside the credentials object do not reach
        // the client.
        credentials.applyHttpHeadersTo((name, value) -> headers.add(new BasicHeader(name, value)));
        if (!headers.isEmpty()) {
            // Replaces default headers set earlier. When the credentials yield no header, earlier
            // defaults stay.
            builder.setDefaultHeaders((headers.size() == 1) ?
                    Collections.singletonList(headers.get(0)) : headers);
        }
        return this;
    }

    /**
     * Configuring builder using code.
     * @param configurer configuration method
     */
    public ServiceClientBuilder<T, C> configureHttp(Consumer<HttpClientBuilder> configurer) {
        // Applied immediately to the shared builder. Setters called afterwards can override what
        // the configurer set, and vice versa.
        configurer.accept(builder);
        return this;
    }

    /**
     * Override this method to build client configuration, configuration will
     * be propagated to factory.
     */
    protected C buildConfig() {
        return null;
    }

    /**
     * Build client
     */
    public T build() {
        if (needTarget() && target == null) {
            throw new IllegalStateException("Target is not configured");
        }
        // Resolved at build time, so setTimeout and setDefaultRequestConfig may be called in any
        // order before build().
        builder.setDefaultRequestConfig(requestConfig != null ? requestConfig : DEFAULT_REQUEST_CONFIG);
        // Each build() creates a new HTTP client from the same builder. A null prefix becomes "".
        return factory.create(target, prefix != null ? prefix : "", buildConfig(), builder.build());
    }

    private boolean needTarget() {
        return !(factory instanceof ServiceClientFactory1Adapter);
    }

    /**
     * Adapts a single-argument function to the factory interface by discarding target, prefix and
     * config.
     */
    private static class ServiceClientFactory1Adapter<C, T>
            implements ServiceClientFactory<C, T> {
        private final Function<CloseableHttpClient, T> function;

        ServiceClientFactory1Adapter(Function<CloseableHttpClient, T> function) {
            this.function = function;
        }

        @Override
        public T create(HttpHost target, String prefix, C config, CloseableHttpClient httpClient) {
            return function.apply(httpClient);
        }
    }
}
