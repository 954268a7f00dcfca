/*
 * Creates Spring HTTP invoker proxies whose remote calls go through a supplied Apache HttpClient
 * instead of the invoker's request executor. On each call, the invocation is serialized with Java
 * serialization and the target supplier is asked for host and path. The current credentials are
 * added as headers, a socket timeout is resolved from Category and Timeout annotations, and the
 * bytes are posted. The response body is deserialized back into a RemoteInvocationResult, and 401
 * and socket-timeout failures become specific remote exceptions. Timeouts come either from a
 * caller-supplied function or from a category-to-milliseconds map built by setCategoryTimeout, and
 * the two setters cannot be mixed.
 */
package com.torlelin.service.common.client;

import com.torlelin.service.common.Category;
import com.torlelin.service.common.Credentials;
import com.torlelin.service.common.OperationCategory;
import com.torlelin.service.common.ServiceUri;
import com.torlelin.service.common.Timeout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.SocketTimeoutException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import javax.annotation.Nonnull;

import org.aopalliance.intercept.MethodInvocation;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.Configurable;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.AbstractResponseHandler;
import org.springframework.core.ConfigurableObjectInputStream;
import org.springframework.remoting.RemoteAccessException;
import org.springframework.remoting.RemoteTimeoutException;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;
import org.springframework.remoting.httpinvoker.HttpInvokerRequestExecutor;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationResult;
import org.springframework.util.ClassUtils;

public class HttpInvokerClientFactory<T> extends HttpInvokerProxyFactoryBean {
    /**
     * Serialized requests larger than this many bytes (8192) are logged at info level; smaller
     * ones are logged only at trace level.
     */
    private static final int BIG_PAYLOAD_SIZE = 8 * 1024; // in bytes

    private final HttpClient httpClient;
    /**
     * Asked once per call, so the target may change between calls; a null answer makes the call
     * fail with TargetServiceNotConfiguredException.
     */
    private final Supplier<HttpTarget> targetSupplier;
    /**
     * Null until one of the two timeout setters runs; while it is null, only Timeout annotations
     * count.
     */
    private ToIntFunction<Class<? extends OperationCategory>> timeoutProvider;
    /**
     * Volatile so a call sees credentials replaced from another thread; each request reads it once
     * when adding headers.
     */
    private volatile Credentials credentials = Credentials.getEmptyInstance();

    public HttpInvokerClientFactory(HttpClient httpClient, HttpHost target) {
        // A bare host gets an empty path prefix.
        this(httpClient, new HttpTarget(target, ""));
    }

    public HttpInvokerClientFactory(HttpClient httpClient, HttpTarget target) {
        this(httpClient, () -> target);
    }

    public HttpInvokerClientFactory(HttpClient httpClient, ServiceUri uri) {
        this(httpClient, new HttpTarget(uri));
    }

    public HttpInvokerClientFactory(HttpClient httpClient,
                                    Supplier<HttpTarget> targetSupplier) {
        this.httpClient = httpClient;
        this.targetSupplier = targetSupplier;
    }

    /**
     * Sets provider for per-category method timeout. Incompatible with {@link
     * #setCategoryTimeout(Class, int)}, use only one of these setters.
     *
     * @param timeoutProvider provider for per-category timeout
     */
    public void setTimeoutProvider(ToIntFunction<Class<? extends OperationCategory>> timeoutProvider) {
        // Only an earlier setCategoryTimeout blocks this; replacing one custom provider with
        // another is allowed.
        if (this.timeoutProvider instanceof ConfigurableTimeoutProvider) {
            throw new IllegalStateException(
                    "setTimeoutProvider() is not compatible with setCategoryTimeout() used previously");
        }
        this.timeoutProvider = timeoutProvider;
    }

    private static class ConfigurableTimeoutProvider
            implements ToIntFunction<Class<? extends OperationCategory>> {
        final Map<Class<? extends OperationCategory>, Integer> timeouts = new HashMap<>();

        @Override
        public int applyAsInt(Class<? extends OperationCategory> category) {
            // Unmapped categories yield 0, which the timeout lookups treat as unresolved before
            // falling through to the Timeout annotation.
            return timeouts.getOrDefault(category, 0);
        }
    }

    /**
     * Associates category to timeout in milliseconds. Incompatible with {@link
     * #setTimeoutProvider(ToIntFunction)}, use only one of these setters.
     *
     * @param category operation category
     * @param timeout timeout in milliseconds
     */
    public void setCategoryTimeout(Class<? extends OperationCategory> category, int timeout) {
        ConfigurableTimeoutProvider provider;
        // The first call creates and installs the map-backed provider; later calls add to the same
        // map, and repeating a category overwrites its value.
        if (timeoutProvider != null) {
            if (!(timeoutProvider instanceof ConfigurableTimeoutProvider)) {
                throw new IllegalStateException("Incompatible timeoutProvider " + timeoutProvider +
                        " has already been set");
            }
            provider = (ConfigurableTimeoutProvider) timeoutProvider;
        } else {
            timeoutProvider = provider = new ConfigurableTimeoutProvider();
        }
        provider.timeouts.put(category, timeout);
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = Objects.requireNonNull(credentials, "null credentials");
    }

    @Override
    @Nonnull
    @SuppressWarnings("unchecked")
    public T getObject() {
        Object object = super.getObject();
        if (object == null) {
            // proxy is not initialized yet
            afterPropertiesSet();
            object = super.getObject();
        }
        return (T) object;
    }

    @Nonnull
    public HttpInvokerRequestExecutor getHttpInvokerRequestExecutor() {
        // executeRequest() is used instead of the executor
        return (config, invocation) -> {
            throw new UnsupportedOperationException("HttpInvokerRequestExecutor.executeRequest");
        };
    }

    /**
     * Method-level resolution: the provider's value for the method's Category if positive, else
     * the method's Timeout in milliseconds, else 0. For example, Timeout with value 5 and unit
     * SECONDS gives 5000.
     */
    private int getMethodTimeout(Method method) {
        if (timeoutProvider != null) {
            Category category = method.getAnnotation(Category.class);
            if (category != null) {
                Class<? extends OperationCategory> categoryType = category.value();
                int value = timeoutProvider.applyAsInt(categoryType);
                // Zero or negative from the provider means unresolved, so the Timeout annotation
                // is consulted instead.
                if (value > 0) {
                    return value;
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("No timeout resolved for category " + categoryType.getName() +
                            " on method " + method.getName());
                }
            }
        }
        Timeout timeout = method.getAnnotation(Timeout.class);
        if (timeout != null) {
            return (int) timeout.unit().toMillis(timeout.value());
        }
        return 0;
    }

    /**
     * Same order as getMethodTimeout, but reading the annotations on the declaring type.
     */
    private int getClassTimeout(Method method) {
        if (timeoutProvider != null) {
            Category category = method.getDeclaringClass().getAnnotation(Category.class);
            if (category != null) {
                Class<? extends OperationCategory> categoryType = category.value();
                int value = timeoutProvider.applyAsInt(categoryType);
                if (value > 0) {
                    return value;
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("No timeout resolved for category " + categoryType.getName() +
                            " on type " + method.getDeclaringClass().getName());
                }
            }
        }
        Timeout timeout = method.getDeclaringClass().getAnnotation(Timeout.class);
        if (timeout != null) {
            return (int) timeout.unit().toMillis(timeout.value());
        }
        return 0;
    }

    int getTimeout(Method method) {
        int methodTimeout = getMethodTimeout(method);
        // Any positive method-level value wins; only 0 falls back to the type level, so a method
        // can override its type's timeout but cannot clear it.
        return methodTimeout > 0 ? methodTimeout : getClassTimeout(method);
    }

    @Nonnull
    @Override
    protected RemoteInvocationResult executeRequest(
            @Nonnull RemoteInvocation invocation,
            @Nonnull MethodInvocation originalInvocation
    ) throws Exception {
        // Fetched before serializing, so a missing target fails before any work is done.
        HttpTarget target = targetSupplier.get();
        if (target == null) {
            Method method = originalInvocation.getMethod();
            throw new TargetServiceNotConfiguredException(
                    "Target is not configured while calling " +
                            method.getDeclaringClass().getSimpleName() + "." + method.getName() + "()");
        }

        // Serializing into memory first gives the size for logging and a fixed-length entity.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        try (ObjectOutputStream oos = new ObjectOutputStream(baos)) {
            oos.writeObject(invocation);
        }
        if (baos.size() > BIG_PAYLOAD_SIZE) {
            logger.info("Sending HTTP invoker request for service at " + target +
                    getServiceUrl() + " method=" + invocation.getMethodName() + ", size=" + baos.size());
        } else if (logger.isTraceEnabled()) {
            logger.trace("Sending HTTP invoker request for service at " + target +
                    getServiceUrl() + " method=" + invocation.getMethodName() + ", size=" + baos.size());
        }

        // The host is passed separately to execute below; this URI carries the path built from the
        // target and getServiceUrl().
        HttpPost request = new HttpPost(target.getFullPath(getServiceUrl()));
        credentials.applyHttpHeadersTo(request::addHeader);

        int timeout = getTimeout(originalInvocation.getMethod());
        // With 0, no request config is set and the client's default applies.
        if (timeout > 0) { // set socket timeout only when a timeout is resolved
            // The client's own defaults are copied when it exposes them, so only the socket
            // timeout differs; otherwise the builder defaults (30000 ms) are used. A resolved
            // 30000 against those defaults matches, so no request config is set.
            RequestConfig defaultRequestConfig = (httpClient instanceof Configurable) ?
                    ((Configurable) httpClient).getConfig() : ServiceClientBuilder.DEFAULT_REQUEST_CONFIG;
            if (timeout != defaultRequestConfig.getSocketTimeout()) {
                RequestConfig requestConfig = RequestConfig.copy(defaultRequestConfig)
                        .setSocketTimeout(timeout).build();
                request.setConfig(requestConfig);
            }
        }
        ByteArrayEntity entity = new ByteArrayEntity(baos.toByteArray());
        entity.setContentType("application/x-java-serialized-object");
        request.setEntity(entity);

        // Measured from just before execute until the entity reaches the handler, so it covers
        // connection and server time but not deserialization.
        long startTime = System.currentTimeMillis();
        // AbstractResponseHandler raises HttpResponseException for status 300 and above before
        // handleEntity runs; convertHttpInvokerAccessException then maps a 401 to
        // NotAuthorizedException.
        return httpClient.execute(target.getHost(), request, new AbstractResponseHandler<RemoteInvocationResult>() {
            @Override
            public RemoteInvocationResult handleEntity(HttpEntity entity) throws IOException {
                long elapsedTime = System.currentTimeMillis() - startTime;
                // Calls slower than one second are logged at info level with the interface name.
                if (elapsedTime > 1000L) {
                    logger.info(getServiceInterface().getSimpleName() + "." + invocation.getMethodName() + "()" +
                            " executed in " + elapsedTime + "ms");
                } else if (logger.isTraceEnabled()) {
                    logger.trace(invocation.getMethodName() + "() executed in " + elapsedTime + "ms");
                }
                try {
                    return readRemoteInvocationResult(entity.getContent());
                } catch (ClassNotFoundException e) {
                    // handleEntity may only throw IOException, so the checked
                    // ClassNotFoundException is carried inside a result instead.
                    return new ClassNotFoundResult(e); // individual ClassNotFoundException reporting
                }
            }
        });
    }

    private RemoteInvocationResult readRemoteInvocationResult(InputStream is)
            throws IOException, ClassNotFoundException {
        // Classes are resolved through the bean class loader, so the result's types must be
        // visible to it.
        try (ObjectInputStream ois = new ConfigurableObjectInputStream(is, getBeanClassLoader())) {
            Object obj = ois.readObject();
            // Anything else is rejected as a RemoteException, which is an IOException and so
            // leaves the handler like other I/O failures.
            if (!(obj instanceof RemoteInvocationResult)) {
                throw new RemoteException("Deserialized object needs to be assignable to type [" +
                        RemoteInvocationResult.class.getName() + "]: " + ClassUtils.getDescriptiveType(obj));
            }
            return (RemoteInvocationResult) obj;
        }
    }

    @Override
    protected RemoteAccessException convertHttpInvokerAccessException(
            @Nonnull Throwable ex) {
        // These branches throw rather than return, so the 401 and timeout exceptions reach the
        // caller as they are.
        if (ex instanceof HttpResponseException
                && ((HttpResponseException) ex).getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
            throw new NotAuthorizedException(ex);
        }
        if (ex instanceof SocketTimeoutException) {
            throw new RemoteTimeoutException(
                    "Timeout while accessing HTTP invoker remote service at ["
                            + targetSupplier.get() + getServiceUrl() + "]", ex);
        }
        if (ex instanceof TargetServiceNotConfiguredException) {
            // Null makes the invoker rethrow the original exception instead of a wrapped one.
            return null;
        }
        return super.convertHttpInvokerAccessException(ex);
    }

    // rethrows the ClassNotFoundException when the result is recreated
    private static class ClassNotFoundResult extends RemoteInvocationResult {
        private final ClassNotFoundException exception;

        ClassNotFoundResult(@Nonnull ClassNotFoundException exception) {
            this.exception = exception;
        }

        @Override
        public Object recreate() throws Throwable {
            throw exception;
        }
    }
}
