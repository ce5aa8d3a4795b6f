/*
 * Carries the settings that a processor reads for each request: SSL context and hostname verifier,
 * proxy, read and connect timeouts, and switches for redirects, response content decoding and
 * chunked request bodies. Every field is a plain mutable value with a default set when the object
 * is created. The setters do no validation, so zero or negative timeouts are stored as given. The
 * factory keeps one shared instance, so a change made through its setters reaches every later
 * request that passes that instance.
 */
package org.n52.security.support.net.client;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

/**
 * Settings of an HTTP connection. Without an SSL context or hostname verifier the defaults of the
 * JVM and the client library apply.
 */
public class HTTPConnectionParameter {

    /**
     * Null until set. The context and the verifier are independent, so either one can be set
     * without the other; the tests set both to reach an HTTPS server on 127.0.0.1.
     */
    private SSLContext       m_sslContext;
    private HostnameVerifier m_sslHostnameVerifier;
    // "host" or "host:port"; empty when no explicit proxy is set
    private String           m_proxy                      = "";
    /**
     * Counted in seconds, not milliseconds. The tests set it to 1 and expect a
     * SocketTimeoutException from a handler that sleeps for 3 seconds.
     */
    private int              m_readTimeoutInSec           = 30;
    private int              m_connectTimeoutInSec        = 30;
    /**
     * When true, the tests expect a 302 to be followed to its Location. When false, the 302 itself
     * comes back as the status.
     */
    private boolean          m_followRedirects            = true;
    /**
     * When true, the tests expect a gzip body to arrive decoded with its Content-Encoding header
     * removed. When false, the header stays "gzip".
     */
    private boolean          m_useContentEncoding         = true;
    /**
     * Off by default, so a 7-byte body goes out with Content-Length: 7. When on, the tests expect
     * Transfer-Encoding: chunked and no length.
     */
    private boolean          m_allowChunkedRequestContent = false;

    public SSLContext getSSLContext() {
        return m_sslContext;
    }

    public void setSSLContext(SSLContext sslContext) {
        this.m_sslContext = sslContext;
    }

    public HostnameVerifier getSSLHostnameVerifier() {
        return m_sslHostnameVerifier;
    }

    public void setSSLHostnameVerifier(HostnameVerifier sslHostnameVerifier) {
        this.m_sslHostnameVerifier = sslHostnameVerifier;
    }

    public String getProxy() {
        return m_proxy;
    }

    /**
     * A null proxy is kept as an empty string, which means no explicit proxy.
     */
    public void setProxy(String proxy) {
        this.m_proxy = proxy == null ? "" : proxy;
    }

    public int getReadTimeoutInSec() {
        return m_readTimeoutInSec;
    }

    public void setReadTimeoutInSec(int readTimeoutInSec) {
        this.m_readTimeoutInSec = readTimeoutInSec;
    }

    public int getConnectTimeoutInSec() {
        return m_connectTimeoutInSec;
    }

    public void setConnectTimeoutInSec(int connectTimeoutInSec) {
        this.m_connectTimeoutInSec = connectTimeoutInSec;
    }

    public boolean isFollowRedirects() {
        return m_followRedirects;
    }

    public void setFollowRedirects(boolean followRedirects) {
        this.m_followRedirects = followRedirects;
    }

    public boolean isUseContentEncoding() {
        return m_useContentEncoding;
    }

    public void setUseContentEncoding(boolean useContentEncoding) {
        this.m_useContentEncoding = useContentEncoding;
    }

    public boolean isAllowChunkedRequestContent() {
        return m_allowChunkedRequestContent;
    }

    public void setAllowChunkedRequestContent(boolean allowChunkedRequestContent) {
        this.m_allowChunkedRequestContent = allowChunkedRequestContent;
    }
}
