/*
 * Tests the processors end to end against a JDK HttpServer on a free loopback port, started before
 * each test and stopped after it. The handler answers by path. For /echo it writes back the
 * method, request URI, X-Multi values, Content-Length, Transfer-Encoding and body, so the tests
 * assert on what the client actually sent. Every request goes through call, which creates a new
 * processor on the shared pool and waits at most 20 seconds; a failure shows up as the
 * ExecutionException cause. Between them the tests cover header merging, body framing, writer
 * disposal, error handling, proxy order, SSL, factory shutdown, timeouts, redirects and content
 * decoding.
 */
package org.n52.security.support.net.client.apache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.n52.security.support.net.client.HTTPConnectionParameter;
import org.n52.security.support.net.client.HTTPContentReader;
import org.n52.security.support.net.client.HTTPContentWriter;
import org.n52.security.support.net.client.HTTPException;
import org.n52.security.support.net.client.HTTPMethod;
import org.n52.security.support.net.client.adapter.HTTPResponseAdapter;
import org.n52.security.support.net.client.adapter.KvPCollection;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class ApacheHTTPProcessorTest {

    /**
     * A cached pool, so a request stuck on /slow does not block the others. shutdownNow in stop
     * interrupts any request still running.
     */
    private final ExecutorService m_executor = Executors.newCachedThreadPool();
    /**
     * JUnit creates a new test instance for each test method, so shutting down the factory in one
     * test does not affect the next.
     */
    private final ApacheHTTPClientFactory m_factory = new ApacheHTTPClientFactory();
    private HttpServer m_server;
    private String m_base;

    /** Answers by path; /echo tells what request it saw, so the server doubles as a proxy. */
    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Headers request = exchange.getRequestHeaders();
        byte[] body;
        if (path.startsWith("/status/")) {
            body = "not here".getBytes(StandardCharsets.UTF_8);
            // The status comes from the path: /status/503 answers 503 with the body "not here".
            // substring(8) skips "/status/".
            exchange.sendResponseHeaders(Integer.parseInt(path.substring(8)), body.length);
        } else if (path.equals("/redirect")) {
            exchange.getResponseHeaders().add("Location", "/echo");
            // A length of -1 means no body. The relative Location sends a followed redirect to
            // /echo.
            exchange.sendResponseHeaders(302, -1);
            body = new byte[0];
        } else if (path.equals("/gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            // try-with-resources closes the gzip stream, which writes its trailer before
            // toByteArray is called.
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write("zipped text".getBytes(StandardCharsets.UTF_8));
            }
            body = zipped.toByteArray();
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            exchange.sendResponseHeaders(200, body.length);
        } else {
            if (path.equals("/slow")) {
                try {
                    // Three seconds is longer than the 1-second read timeout set in the timeout
                    // test.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // The request body is read even for GET, where an empty body gives "".
            String requestBody = new ApacheHTTPClientExample.TextReader().read("UTF-8", null, exchange.getRequestBody());
            // get returns the list of values or null, so the echo shows "multi=[a, b]" or
            // "multi=null".
            body = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " multi=" + request.get("X-Multi")
                    + " length=" + request.getFirst("Content-Length") + " chunked=" + request.getFirst("Transfer-Encoding")
                    + " body=" + requestBody).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
            exchange.getResponseHeaders().add("X-Echo", "yes");
            // For HEAD, a length of -1 declares no body.
            exchange.sendResponseHeaders(200, exchange.getRequestMethod().equals("HEAD") ? -1 : body.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static <S extends HttpServer> S start(S server) {
        // A single context at "/" sends every path to handle, including the absolute-form URIs of
        // requests that use this server as a proxy.
        server.createContext("/", ApacheHTTPProcessorTest::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    @Before
    public void startServer() throws IOException {
        // Port 0 makes the OS pick a free port, which m_base then reads back.
        m_server = start(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        m_base = "http://127.0.0.1:" + m_server.getAddress().getPort();
    }

    @After
    public void stop() {
        m_factory.shutdown();
        m_executor.shutdownNow();
        m_server.stop(0);
    }

    private <T> HTTPResponseAdapter<T> call(HTTPMethod method, String url, KvPCollection header, HTTPContentWriter writer,
            HTTPContentReader<T> reader, HTTPConnectionParameter parameter) throws Exception {
        // The 20-second bound turns a hang into a test failure instead of a blocked build.
        return m_factory.createProcessor(m_executor).execute(method, url, header, writer, reader, parameter).get(20, TimeUnit.SECONDS);
    }

    private HTTPResponseAdapter<String> get(String url, HTTPConnectionParameter parameter) throws Exception {
        return call(HTTPMethod.GET, url, new KvPCollection(), null, new ApacheHTTPClientExample.TextReader(), parameter);
    }

    private Throwable failure(String url, HTTPConnectionParameter parameter) throws Exception {
        try {
            get(url, parameter);
        } catch (ExecutionException e) {
            // Unwraps the cause so that callers can check its type.
            return e.getCause();
        }
        // Reached only when get returned normally.
        throw new AssertionError("request to " + url + " did not fail");
    }

    @Test
    public void methodsWithoutBodyReturnStatusHeadersAndContent() throws Exception {
        KvPCollection header = new KvPCollection();
        header.add("X-Multi", "a");
        // The second spelling lands in the same case-insensitive entry, so both values go out
        // under one name and the echo shows multi=[a, b].
        header.add("x-multi", "b");
        for (HTTPMethod method : new HTTPMethod[] { HTTPMethod.GET, HTTPMethod.OPTIONS, HTTPMethod.DELETE }) {
            HTTPResponseAdapter<String> response = call(method, m_base + "/echo", header, null,
                    new ApacheHTTPClientExample.TextReader(), m_factory.getConnectionParameter());
            assertEquals(200, response.getStatusCode());
            assertEquals("yes", response.getHeader().getValue("x-echo"));
            // The prefix uses the enum name, for example "DELETE /echo multi=[a, b] ".
            assertTrue(response.getContent(), response.getContent().startsWith(method + " /echo multi=[a, b] "));
        }
        HTTPResponseAdapter<String> head = call(HTTPMethod.HEAD, m_base + "/echo", header, null,
                new ApacheHTTPClientExample.TextReader(), m_factory.getConnectionParameter());
        assertEquals(200, head.getStatusCode());
        assertEquals("yes", head.getHeader().getValue("X-Echo"));
        // Null, not "", shows that the HEAD response was never passed to TextReader, which would
        // return "" for an empty stream.
        assertNull(head.getContent());
    }

    @Test
    public void bodiesAreBufferedOrChunkedAndWriterIsDisposedOnce() throws Exception {
        final AtomicInteger disposed = new AtomicInteger();
        HTTPContentWriter writer = new HTTPContentWriter() {
            public void write(String charset, Map<String, Iterable<String>> header, OutputStream out) throws IOException {
                // Depends on the charset taken from the Content-Type below; "payload" is 7 bytes
                // in UTF-8.
                out.write("payload".getBytes(charset));
            }

            public void dispose() {
                disposed.incrementAndGet();
            }
        };
        KvPCollection header = new KvPCollection();
        header.add("Content-Type", "text/plain; charset=UTF-8");
        HTTPConnectionParameter parameter = new HTTPConnectionParameter();
        // With default settings the body is buffered and sent with its length.
        assertEquals("POST /echo multi=null length=7 chunked=null body=payload",
                call(HTTPMethod.POST, m_base + "/echo", header, writer, new ApacheHTTPClientExample.TextReader(), parameter).getContent());
        // One write leads to exactly one dispose.
        assertEquals(1, disposed.get());
        parameter.setAllowChunkedRequestContent(true);
        // The same writer is reused once chunking is allowed; the body is now streamed with no
        // Content-Length.
        assertEquals("PUT /echo multi=null length=null chunked=chunked body=payload",
                call(HTTPMethod.PUT, m_base + "/echo", header, writer, new ApacheHTTPClientExample.TextReader(), parameter).getContent());
        assertEquals(2, disposed.get());
        try {
            // A writer with no Content-Type header is expected to fail with
            // IllegalArgumentException.
            call(HTTPMethod.POST, m_base + "/echo", new KvPCollection(), writer, new ApacheHTTPClientExample.TextReader(), parameter);
            fail("body without Content-Type was sent");
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof IllegalArgumentException);
        }
    }

    @Test
    public void errorStatusIsLeftOnAdapterAndReaderFailureIsThrown() throws Exception {
        // An error status comes back in the adapter, not as an exception from get.
        HTTPResponseAdapter<String> response = get(m_base + "/status/503", m_factory.getConnectionParameter());
        assertEquals(503, response.getStatusCode());
        assertEquals(503, ((HTTPException) response.getError()).getStatusCode());
        // The message is the body decoded by readResponseContent.
        assertEquals("not here", response.getError().getMessage());
        final IOException broken = new IOException("broken reader");
        try {
            call(HTTPMethod.GET, m_base + "/echo", new KvPCollection(), null, new HTTPContentReader<String>() {
                public String read(String charset, Map<String, Iterable<String>> header, InputStream in) throws IOException {
                    // A failure in the reader is expected to come through as the cause, as the
                    // very same instance.
                    throw broken;
                }
            }, m_factory.getConnectionParameter());
            fail("reader failure was swallowed");
        } catch (ExecutionException e) {
            assertSame(broken, e.getCause());
        }
    }

    @Test
    public void proxyIsExplicitThenJdkThenDirect() throws Exception {
        HTTPConnectionParameter explicit = new HTTPConnectionParameter();
        // The test server itself acts as the explicit proxy, so the .invalid host is never
        // resolved and the echo shows the full target URI.
        explicit.setProxy("127.0.0.1:" + m_server.getAddress().getPort());
        assertTrue(get("http://target.invalid/echo", explicit).getContent().startsWith("GET http://target.invalid/echo "));

        ProxySelector jdkDefault = ProxySelector.getDefault();
        // The JVM-wide default selector now sends every URI to the test server. The finally block
        // restores it because the state is global.
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, m_server.getAddress()));
            }

            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            // An absolute-form URI in the echo shows the request went through the JDK proxy.
            assertTrue(get(m_base + "/echo", new HTTPConnectionParameter()).getContent().startsWith("GET " + m_base + "/echo "));
            m_factory.setUseJDKProxySettings(false);
            // With JDK proxy settings off, the origin form "GET /echo " shows a direct connection.
            assertTrue(get(m_base + "/echo", new HTTPConnectionParameter()).getContent().startsWith("GET /echo "));
        } finally {
            ProxySelector.setDefault(jdkDefault);
        }
    }

    @Test
    public void sslUsesParameterContextAndVerifierAndShutdownClosesSharedPool() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        // One keystore serves as both key store and trust store, so the client trusts the server's
        // own certificate.
        try (InputStream in = getClass().getResourceAsStream("/server.jks")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        start(https);
        try {
            String url = "https://127.0.0.1:" + https.getAddress().getPort() + "/echo";
            HTTPConnectionParameter parameter = new HTTPConnectionParameter();
            parameter.setSSLContext(context);
            // A refusing verifier must cause an SSLException even though the certificate is
            // trusted. This shows that the parameter's verifier is the one consulted.
            parameter.setSSLHostnameVerifier((host, session) -> false);
            assertTrue(failure(url, parameter) instanceof SSLException);
            parameter.setSSLHostnameVerifier((host, session) -> true);
            assertEquals(200, get(url, parameter).getStatusCode());
        } finally {
            https.stop(0);
        }

        // A successful request first, so that the later failure can be put down to shutdown alone.
        assertEquals(200, get(m_base + "/echo", m_factory.getConnectionParameter()).getStatusCode());
        m_factory.shutdown();
        // After shutdown, the same factory is expected to refuse with IllegalStateException.
        assertTrue(failure(m_base + "/echo", m_factory.getConnectionParameter()) instanceof IllegalStateException);
    }

    @Test
    public void timeoutsRedirectsAndContentEncodingFollowParameter() throws Exception {
        HTTPConnectionParameter parameter = new HTTPConnectionParameter();
        parameter.setReadTimeoutInSec(1);
        // Only the read timeout is changed; the handler's 3-second sleep exceeds it.
        assertTrue(failure(m_base + "/slow", parameter) instanceof SocketTimeoutException);

        // Redirects are followed by default, so the body comes from /echo.
        assertTrue(get(m_base + "/redirect", parameter).getContent().startsWith("GET /echo "));
        parameter.setFollowRedirects(false);
        assertEquals(302, get(m_base + "/redirect", parameter).getStatusCode());

        HTTPResponseAdapter<String> decoded = get(m_base + "/gzip", parameter);
        assertEquals("zipped text", decoded.getContent());
        // A decoded body with its Content-Encoding header removed.
        assertNull(decoded.getHeader().getValue("Content-Encoding"));
        parameter.setUseContentEncoding(false);
        assertEquals("gzip", get(m_base + "/gzip", parameter).getHeader().getValue("Content-Encoding"));
    }
}
