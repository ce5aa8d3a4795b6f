/*
 * Wraps each request in a Callable and submits it to the injected executor, so execute returns at
 * once. The Future's get yields the adapter, or whatever process threw, wrapped in
 * ExecutionException. The protected helpers serve a subclass's process. createResponseAdapter
 * builds the result holder, and readResponseContent takes the body stream: it picks the charset
 * from the adapter's Content-Type header, then either fills the content through the reader or
 * throws HTTPException for an error status. The only state that requests share is the executor;
 * the connection parameter is passed with each call.
 */
package org.n52.security.support.net.client.adapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.n52.security.support.net.client.HTTPConnectionParameter;
import org.n52.security.support.net.client.HTTPContentReader;
import org.n52.security.support.net.client.HTTPContentWriter;
import org.n52.security.support.net.client.HTTPException;
import org.n52.security.support.net.client.HTTPHeader;
import org.n52.security.support.net.client.HTTPMethod;

/**
 * Runs each request as a task on the executor service; subclasses do the request in process().
 */
public abstract class AbstractHTTPProcessor implements HTTPProcessor {

    /**
     * Supplied by the caller, and this class never shuts it down.
     */
    private final ExecutorService m_executorService;

    protected AbstractHTTPProcessor(ExecutorService executorService) {
        this.m_executorService = executorService;
    }

    public <T> Future<HTTPResponseAdapter<T>> execute(final HTTPMethod method, final String endpointWithParameter,
            final KvPCollection header, final HTTPContentWriter contentWriter, final HTTPContentReader<T> contentReader,
            final HTTPConnectionParameter connectionParameter) {
        // The arguments are final so the anonymous Callable can capture them. The request then
        // runs on an executor thread, not on the caller's thread.
        return m_executorService.submit(new Callable<HTTPResponseAdapter<T>>() {
            @Override
            public HTTPResponseAdapter<T> call() throws Exception {
                return process(method, endpointWithParameter, header, contentWriter, contentReader, connectionParameter);
            }
        });
    }

    protected abstract <T> HTTPResponseAdapter<T> process(HTTPMethod method, String endpointWithParameter, KvPCollection header,
            HTTPContentWriter contentWriter, HTTPContentReader<T> contentReader,
            HTTPConnectionParameter connectionParameter) throws Exception;

    protected <T> HTTPResponseAdapter<T> createResponseAdapter(String endpoint, int code, KvPCollection headers) {
        return new HTTPResponseAdapter<T>(endpoint, code, headers);
    }

    /**
     * The charset parameter of the Content-Type header, or null. For "text/xml; charset=UTF-8"
     * this gives "UTF-8".
     */
    protected String getCharsetFromContentTypeHeader(KvPCollection header) {
        String contentType = header.getValue(HTTPHeader.CONTENT_TYPE.getName());
        if (contentType == null) {
            return null;
        }
        // Splitting on ';' leaves the media type, such as "text/xml", as a part with no '=', so it
        // is skipped. The split limit of 2 keeps any further '=' inside the value.
        for (String parameter : contentType.split(";")) {
            String[] nameAndValue = parameter.split("=", 2);
            if (nameAndValue.length == 2 && nameAndValue[0].trim().equalsIgnoreCase("charset")) {
                // Quotes are stripped, so charset="UTF-8" also gives UTF-8.
                return nameAndValue[1].trim().replace("\"", "");
            }
        }
        return null;
    }

    /**
     * A status of 400 or above is thrown as HTTPException with the body as its message; any other
     * body becomes the adapter's content through the reader. The stream is closed either way, which
     * gives the connection back.
     */
    protected <T> void readResponseContent(InputStream in, HTTPResponseAdapter<T> responseAdapter,
            HTTPContentReader<T> contentReader) throws IOException, HTTPException {
        // The charset is resolved before the status check, so the error branch and the reader
        // branch decode with the same value.
        String charset = getCharsetFromContentTypeHeader(responseAdapter.getHeader());
        try {
            // Only 400 and above take this branch. A 3xx response, such as a 302 with redirects
            // off, reaches the reader like a 200 does.
            if (responseAdapter.getStatusCode() >= 400) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1;) {
                    body.write(buffer, 0, n);
                }
                // Falls back to ISO-8859-1 when the header names no charset. An unknown charset
                // name makes toString throw UnsupportedEncodingException, which is an IOException.
                throw new HTTPException(responseAdapter.getStatusCode(), body.toString(charset == null ? "ISO-8859-1" : charset));
            }
            responseAdapter.setContent(contentReader.read(charset, responseAdapter.getHeader().asMap(), in));
        } finally {
            // The finally block closes the stream even when the reader or the HTTPException aborts
            // the read.
            in.close();
        }
    }
}
