/*
 * Runs the whole call path once. The factory makes a processor bound to a single-thread executor,
 * execute submits a GET with empty headers and no body writer, and get blocks until the adapter is
 * ready. TextReader is also used by the tests to read response bodies and to read request bodies
 * on the server side.
 */
package org.n52.security.support.net.client.apache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.n52.security.support.net.client.HTTPContentReader;
import org.n52.security.support.net.client.HTTPMethod;
import org.n52.security.support.net.client.adapter.HTTPResponseAdapter;
import org.n52.security.support.net.client.adapter.KvPCollection;

/**
 * Example: GETs the URL given as the first argument and prints the status and the body.
 */
public class ApacheHTTPClientExample {

    /**
     * Reads the body as text in the response charset, or UTF-8 when the response names none.
     */
    public static class TextReader implements HTTPContentReader<String> {
        @Override
        public String read(String charset, Map<String, Iterable<String>> header, InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies in 4096-byte chunks until read returns -1, so the whole body is held in
            // memory.
            for (int n; (n = in.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
            }
            // UTF-8 is the fallback here, unlike the ISO-8859-1 used for error bodies in
            // readResponseContent.
            return out.toString(charset == null ? "UTF-8" : charset);
        }
    }

    public static void main(String[] args) throws Exception {
        ApacheHTTPClientFactory factory = new ApacheHTTPClientFactory();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // Without a first argument, args[0] throws ArrayIndexOutOfBoundsException before any
            // request is sent.
            HTTPResponseAdapter<String> response = factory.createProcessor(executor)
                    .execute(HTTPMethod.GET, args[0], new KvPCollection(), null, new TextReader(), factory.getConnectionParameter())
                    .get();
            System.out.println("status: " + response.getStatusCode());
            // An error set on the adapter is printed in place of the content.
            System.out.println(response.isError() ? response.getError().getMessage() : response.getContent());
        } finally {
            // Both are shut down in finally, so a failed request still lets the JVM exit; the
            // executor's non-daemon thread would otherwise keep it running.
            factory.shutdown();
            executor.shutdown();
        }
    }
}
