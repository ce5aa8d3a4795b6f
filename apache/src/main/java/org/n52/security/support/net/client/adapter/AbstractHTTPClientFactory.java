package org.n52.security.support.net.client.adapter;

import java.util.concurrent.ExecutorService;

import org.n52.security.support.net.client.HTTPConnectionParameter;

/**
 * Creates processors and holds the default connection parameter, which callers change through its
 * setters.
 */
public abstract class AbstractHTTPClientFactory {

    private final HTTPConnectionParameter m_connectionParameter = new HTTPConnectionParameter();

    public HTTPConnectionParameter getConnectionParameter() {
        return m_connectionParameter;
    }

    public abstract HTTPProcessor createProcessor(ExecutorService executorService);
}
