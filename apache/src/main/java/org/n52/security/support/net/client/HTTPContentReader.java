package org.n52.security.support.net.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Reads a response body into a result. The charset is the one the response names, or null.
 */
public interface HTTPContentReader<T> {

    T read(String charset, Map<String, Iterable<String>> header, InputStream in) throws IOException;
}
