package org.n52.security.support.net.client;

/**
 * An HTTP error response, with its status code; the message holds the response body.
 */
public class HTTPException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int m_statusCode;

    public HTTPException(int statusCode, String message) {
        super(message);
        this.m_statusCode = statusCode;
    }

    public int getStatusCode() {
        return m_statusCode;
    }
}
