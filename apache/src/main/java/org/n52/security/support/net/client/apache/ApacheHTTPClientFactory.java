/*
 * Builds Apache HttpClient instances for the request processors this factory hands out, one client
 * each time a processor asks through its callback. Each client gets a connection manager, a route
 * planner and a default request config taken from the HTTPConnectionParameter. Clients whose SSL
 * context and hostname verifier match the factory defaults share one lazily created pooling
 * connection manager, while other clients get a private pool. shutdown() closes only the shared
 * pool. Pool limits and the JDK-proxy switch are read when a manager or client is built, so set
 * them before the first request.
 */
package org.n52.security.support.net.client.apache;

import java.net.ProxySelector;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.impl.conn.DefaultRoutePlanner;
import org.apache.http.impl.conn.DefaultSchemePortResolver;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.apache.http.ssl.SSLContexts;
import org.n52.security.support.net.client.HTTPConnectionParameter;
import org.n52.security.support.net.client.adapter.AbstractHTTPClientFactory;
import org.n52.security.support.net.client.adapter.HTTPProcessor;

public class ApacheHTTPClientFactory extends AbstractHTTPClientFactory {

    /**
     * Consulted only when the parameters name no explicit proxy: true routes through the JVM's
     * default ProxySelector, false connects directly.
     */
    private boolean               m_useJDKProxySettings        = true;

    // share connection manager between clients
    private HttpClientConnectionManager m_sharedConnectionManager;

    /**
     * Both limits are copied into a pool only when it is created, so changing them after the
     * shared pool exists has no effect on that pool.
     */
    private int                   m_maxTotalConnections        = 20;
    private int                   m_maxConnectionsPerRoute     = 5;

    /**
     * Private pools made for non-default SSL settings are not tracked in any field, so this leaves
     * them open.
     */
    public void shutdown() {
        if (m_sharedConnectionManager != null) {
            m_sharedConnectionManager.shutdown();
        }
    }

    @Override
    public HTTPProcessor createProcessor(ExecutorService executorService) {
        // The callback lets the processor get a fresh client per request while pooling and proxy
        // choice stay in this factory.
        return new ApacheHTTPProcessor(executorService, new ApacheHTTPProcessor.HttpClientFactory() {
            @Override
            public HttpClient createHttpClient(HTTPConnectionParameter params) {
                return ApacheHTTPClientFactory.this.createHttpClient(params);
            }
        });
    }

    private HttpClient createHttpClient(HTTPConnectionParameter params) {
        HttpClientConnectionManager connectionManager = getConnectionManager(params);
        // useSystemProperties lets the builder read JVM system properties for settings not
        // configured here. The route planner chosen in configureProxySettings takes the place of
        // the system-property based one.
        HttpClientBuilder clientBuilder = HttpClients.custom().useSystemProperties().setConnectionManager(connectionManager);
        configureProxySettings(clientBuilder, params);
        clientBuilder = configureConnectionParams(clientBuilder, params);
        return clientBuilder.build();
    }

    /**
     * Timeouts arrive in seconds and are converted to the milliseconds RequestConfig expects; for
     * example, a read timeout of 30 becomes a socket timeout of 30000. Content compression follows
     * the content-encoding flag, and the processor relies on that flag when it clears the
     * Content-Encoding response header.
     */
    protected HttpClientBuilder configureConnectionParams(HttpClientBuilder clientBuilder, HTTPConnectionParameter params) {

        RequestConfig requestConfig = RequestConfig
                .custom()
                .setSocketTimeout(params.getReadTimeoutInSec() * 1000)
                .setConnectTimeout(params.getConnectTimeoutInSec() * 1000)
                .setRedirectsEnabled(params.isFollowRedirects())
                .setContentCompressionEnabled(params.isUseContentEncoding())
                .build();

        clientBuilder.setDefaultRequestConfig(requestConfig);
        return clientBuilder;
    }

    private void configureProxySettings(HttpClientBuilder clientBuilder, HTTPConnectionParameter params) {
        // An explicit proxy string wins over the JDK switch. With neither, DefaultRoutePlanner
        // connects straight to the target host.
        if (!params.getProxy().isEmpty()) {
            configureSingleProxy(clientBuilder, params.getProxy());
        } else if (isUseJDKProxySettings()) {
            configureJDKProxySettings(clientBuilder);
        } else {
            clientBuilder.setRoutePlanner(new DefaultRoutePlanner(DefaultSchemePortResolver.INSTANCE));
        }
    }

    private void configureJDKProxySettings(HttpClientBuilder clientBuilder) {
        SystemDefaultRoutePlanner routePlanner = new SystemDefaultRoutePlanner(ProxySelector.getDefault());
        clientBuilder.setRoutePlanner(routePlanner);
    }

    private void configureSingleProxy(HttpClientBuilder clientBuilder, String proxy) {

        // Expects "host" or "host:port". For example, "proxyhost:3128" gives port 3128, while a
        // bare "proxyhost" leaves the port to HttpHost's default. A non-numeric port makes
        // parseInt throw NumberFormatException.
        String[] parts = proxy.split(":");
        HttpHost host;
        if (parts.length > 1) {
            host = new HttpHost(parts[0], Integer.parseInt(parts[1]));
        } else {
            host = new HttpHost(parts[0]);
        }
        DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(host);
        clientBuilder.setRoutePlanner(routePlanner);
    }

    public boolean isUseJDKProxySettings() {
        return m_useJDKProxySettings;
    }

    public void setUseJDKProxySettings(boolean useJDKProxySettings) {
        this.m_useJDKProxySettings = useJDKProxySettings;
    }

    /**
     * Synchronized so that concurrent first requests create the shared pool only once. Parameters
     * that cannot share get a new, unshared pool on every call.
     */
    private synchronized HttpClientConnectionManager getConnectionManager(HTTPConnectionParameter params) {

        if (!canUseSharedConnectionManager(params)) {
            return createConnectionManager(params);
        }

        if (m_sharedConnectionManager == null) {
            m_sharedConnectionManager = createConnectionManager(params);
        }

        return m_sharedConnectionManager;
    }

    /**
     * Sharing is allowed when the parameters are the factory defaults, or when they carry the very
     * same SSLContext and HostnameVerifier instances, compared by reference. These objects are
     * built into the pool's https socket factory, so a pool made with other SSL settings would
     * apply the wrong ones.
     */
    private boolean canUseSharedConnectionManager(HTTPConnectionParameter params) {
        HTTPConnectionParameter defaultParams = this.getConnectionParameter();
        if (defaultParams == params) {
            return true;
        }

        if (defaultParams.getSSLContext() != params.getSSLContext()) {
            return false;
        }

        if (defaultParams.getSSLHostnameVerifier() != params.getSSLHostnameVerifier()) {
            return false;
        }

        return true;

    }

    @SuppressWarnings("deprecation")
    private HttpClientConnectionManager createConnectionManager(HTTPConnectionParameter params) {

        // setup connection manager to provide more Threadsafety
        SSLContext sslContext = params.getSSLContext();
        // A null context falls back to the JVM's system default SSL setup.
        if (sslContext == null) {
            sslContext = SSLContexts.createSystemDefault();
        }

        HostnameVerifier verifier = params.getSSLHostnameVerifier();
        SSLConnectionSocketFactory sslsf;
        if (verifier != null) {
            sslsf = new SSLConnectionSocketFactory(sslContext, verifier);
        } else {
            sslsf = new SSLConnectionSocketFactory(sslContext);
        }

        Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory> create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", sslsf)
                .build();
        PoolingHttpClientConnectionManager conManager = new PoolingHttpClientConnectionManager(registry);

        conManager.setMaxTotal(m_maxTotalConnections);
        conManager.setDefaultMaxPerRoute(m_maxConnectionsPerRoute);
        return conManager;
    }

    public int getMaxTotalConnections() {
        return m_maxTotalConnections;
    }

    public void setMaxTotalConnections(int maxTotalConnections) {
        this.m_maxTotalConnections = maxTotalConnections;
    }

    public int getMaxConnectionsPerRoute() {
        return m_maxConnectionsPerRoute;
    }

    public void setMaxConnectionsPerRoute(int maxConnectionsPerRoute) {
        this.m_maxConnectionsPerRoute = maxConnectionsPerRoute;
    }

}
