/*
 * Checks that the adapter hands the session variant to the wrapped HostnameVerifier and returns
 * its answer. It also checks that the variant taking common names throws
 * UnsupportedOperationException, and that a null delegate is rejected with
 * IllegalArgumentException.
 */
package org.n52.security.support.net.client.apache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.net.ssl.SSLSession;

import org.junit.Test;

/**
 * Silences deprecation warnings from the adapter's API used below.
 */
@SuppressWarnings("deprecation")
public class X509HostnameVerifierAdapterTest {

    @Test
    public void delegatesSessionVariantOnly() throws Exception {
        // The cast chooses the SSLSession overload; a null session is fine because the delegates
        // ignore it.
        assertTrue(new X509HostnameVerifierAdapter((host, session) -> host.equals("good")).verify("good", (SSLSession) null));
        X509HostnameVerifierAdapter refusing = new X509HostnameVerifierAdapter((host, session) -> false);
        assertFalse(refusing.verify("good", (SSLSession) null));
        try {
            // Refused whatever the delegate would answer.
            refusing.verify("good", new String[] { "good" }, null);
            fail("cns variant verified");
        } catch (UnsupportedOperationException expected) {
        }
        try {
            new X509HostnameVerifierAdapter(null);
            fail("null delegate accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
