package org.n52.security.support.net.client.adapter;

import java.util.concurrent.Future;

import org.n52.security.support.net.client.HTTPConnectionParameter;
import org.n52.security.support.net.client.HTTPContentReader;
import org.n52.security.support.net.client.HTTPContentWriter;
import org.n52.security.support.net.client.HTTPMethod;

/**
 * Runs HTTP requests. The writer may be null for a request without a body.
 */
public interface HTTPProcessor {

    <T> Future<HTTPResponseAdapter<T>> execute(HTTPMethod method, String endpointWithParameter, KvPCollection header,
            HTTPContentWriter contentWriter, HTTPContentReader<T> contentReader, HTTPConnectionParameter connectionParameter);
}
