/*
 * Header names that the processors look up. getName gives the spelling sent on the wire, such as
 * "Content-Type".
 */
package org.n52.security.support.net.client;

/**
 * Well known HTTP header names.
 */
public enum HTTPHeader {
    CONTENT_TYPE("Content-Type"),
    CONTENT_ENCODING("Content-Encoding");

    private final String m_name;

    private HTTPHeader(String name) {
        this.m_name = name;
    }

    public String getName() {
        return m_name;
    }
}
