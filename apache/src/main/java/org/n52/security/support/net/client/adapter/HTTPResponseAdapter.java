package org.n52.security.support.net.client.adapter;

/**
 * The outcome of one request: status code, response headers, and either the content that the
 * reader read or the error that took its place.
 */
public class HTTPResponseAdapter<T> {

    private final String        m_endpoint;
    private final int           m_statusCode;
    private final KvPCollection m_header;
    private T                   m_content;
    private Throwable           m_error;

    public HTTPResponseAdapter(String endpoint, int statusCode, KvPCollection header) {
        this.m_endpoint = endpoint;
        this.m_statusCode = statusCode;
        this.m_header = header;
    }

    public String getEndpoint() {
        return m_endpoint;
    }

    public int getStatusCode() {
        return m_statusCode;
    }

    public KvPCollection getHeader() {
        return m_header;
    }

    public T getContent() {
        return m_content;
    }

    public void setContent(T content) {
        this.m_content = content;
    }

    public boolean isError() {
        return m_error != null;
    }

    public Throwable getError() {
        return m_error;
    }

    public void setError(Throwable error) {
        this.m_error = error;
    }
}
