package org.n52.security.support.net.client;

/**
 * The HTTP methods a processor can send.
 */
public enum HTTPMethod {
    HEAD, GET, OPTIONS, DELETE, POST, PUT
}
