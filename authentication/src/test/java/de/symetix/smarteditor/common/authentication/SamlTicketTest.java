/*
 * Tests the SAML ticket factory against a classpath keystore. Each test builds a signed SAML
 * response with signedResponse and turns it into a ticket with createTicket or
 * createTicketFromBase64. It then checks the actor, the Base64 round trip, or that verify throws
 * SAMLException for tampered, out-of-window or key-unresolvable tickets. The provider and factory
 * helpers vary only the keystore path and store password; the alias and alias password stay fixed.
 */
package de.symetix.smarteditor.common.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.apache.xml.security.signature.XMLSignature;
import org.junit.Test;
import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLAuthenticationStatement;
import org.opensaml.SAMLException;
import org.opensaml.SAMLNameIdentifier;
import org.opensaml.SAMLResponse;
import org.opensaml.SAMLSubject;

public class SamlTicketTest {

	/**
	 * One hour in milliseconds (3,600,000), the unit for all validity-window offsets.
	 */
	private static final long HOUR = 3600 * 1000L;

	private static ClassPathKeyStoreProvider provider(String pPath, String pJKSPwd) {
		ClassPathKeyStoreProvider lProvider = new ClassPathKeyStoreProvider();
		lProvider.setAlias("ct-security");
		lProvider.setAliasPwd("changeit");
		lProvider.setJKSPwd(pJKSPwd);
		lProvider.setPath(pPath);
		return lProvider;
	}

	private static SamlTicketFactory factory(KeyStoreProvider pProvider) {
		SamlTicketFactory lFactory = new SamlTicketFactory();
		lFactory.setProvider(pProvider);
		return lFactory;
	}

	/** A response whose assertion is valid between the given offsets from now, signed with the ct-security key. */
	private static String signedResponse(long pNotBeforeOffset, long pNotOnOrAfterOffset) throws Exception {
		// Time is read once so the authentication instant and both window bounds share one base;
		// offsets -HOUR and HOUR give a window from an hour ago to an hour ahead.
		long lNow = System.currentTimeMillis();
		SAMLSubject lSubject = new SAMLSubject(new SAMLNameIdentifier("jdoe", null, null), null, null, null);
		SAMLAuthenticationStatement lStatement = new SAMLAuthenticationStatement(lSubject,
				SAMLAuthenticationStatement.AuthenticationMethod_Password, new Date(lNow), null, null, null);
		SAMLAssertion lAssertion = new SAMLAssertion("ct-security", new Date(lNow + pNotBeforeOffset),
				new Date(lNow + pNotOnOrAfterOffset), null, null, Collections.singleton(lStatement));
		// Signs with the same keystore and alias that the factories verify against, so a correctly
		// configured provider should accept the signature.
		KeyAndCertificate lKey = provider("/.keystore", "changeit").resolveByAlias("ct-security");
		lAssertion.sign(XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA1, lKey.getKey(), Collections.singleton(lKey.getCertificate()));
		return new SAMLResponse(null, null, Collections.singleton(lAssertion), null).toString();
	}

	/**
	 * Passes only if verify throws SAMLException; a normal return fails the test.
	 */
	private static void assertVerifyFails(Ticket pTicket) {
		try {
			pTicket.verify();
			fail("verify() passed");
		} catch (SAMLException expected) {
		}
	}

	@Test
	public void createTicketParsesXmlIntoTicketWithActor() throws Exception {
		SamlTicketFactory lFactory = factory(provider("/.keystore", "changeit"));
		Ticket lTicket = lFactory.createTicket(signedResponse(-HOUR, HOUR));
		assertNotNull(lTicket.getActor());
		// A null input yields a null ticket rather than an exception.
		assertNull(lFactory.createTicket(null));
		try {
			lFactory.createTicket("<Response><Assertion>");
			fail("malformed XML parsed");
		} catch (SAMLException expected) {
		}
		try {
			// A response with no assertion must be rejected at creation, not later at verify.
			lFactory.createTicket(new SAMLResponse(null, null, null, null).toString());
			fail("response without assertion parsed");
		} catch (SAMLException expected) {
		}
	}

	@Test
	public void base64FormParsesToTheSameTicket() throws Exception {
		SamlTicketFactory lFactory = factory(provider("/.keystore", "changeit"));
		String lXml = signedResponse(-HOUR, HOUR);
		Ticket lFromXml = lFactory.createTicket(lXml);
		Ticket lFromBase64 = lFactory.createTicketFromBase64(Base64.encodeBase64String(lXml.getBytes(StandardCharsets.UTF_8)));
		// Equal Base64 forms show both input paths yield the same ticket, and re-parsing that
		// encoding checks the round trip is stable.
		assertEquals(lFromXml.asBase64String(), lFromBase64.asBase64String());
		Ticket lAgain = lFactory.createTicketFromBase64(lFromBase64.asBase64String());
		assertEquals(lFromXml.asBase64String(), lAgain.asBase64String());
		lAgain.verify();
	}

	@Test
	public void verifyChecksSignatureAndValidityWindow() throws Exception {
		SamlTicketFactory lFactory = factory(provider("/.keystore", "changeit"));
		String lValid = signedResponse(-HOUR, HOUR);
		lFactory.createTicket(lValid).verify();
		// Changing the subject name after signing must make the signature check fail.
		assertVerifyFails(lFactory.createTicket(lValid.replace(">jdoe<", ">mallory<")));
		// This window opens an hour from now, and the next closed an hour ago.
		assertVerifyFails(lFactory.createTicket(signedResponse(HOUR, 2 * HOUR)));
		assertVerifyFails(lFactory.createTicket(signedResponse(-2 * HOUR, -HOUR)));
	}

	@Test
	public void verifyFailsWhenKeystoreCannotBeResolved() throws Exception {
		String lValid = signedResponse(-HOUR, HOUR);
		// A missing keystore and a wrong store password are expected to surface only at verify,
		// since creation itself succeeds here.
		assertVerifyFails(factory(provider("/missing.keystore", "changeit")).createTicket(lValid));
		assertVerifyFails(factory(provider("/.keystore", "wrong")).createTicket(lValid));
	}

}
