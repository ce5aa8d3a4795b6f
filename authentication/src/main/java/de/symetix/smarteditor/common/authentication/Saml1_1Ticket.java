/*
 * Parses a SAML 1.1 response from raw bytes, keeps the parsed response and an actor built from its
 * first assertion, and can re-encode the response as Base64. verify() resolves a certificate
 * through the key store provider's configured alias, checks the first assertion's signature
 * against it, then checks the assertion's validity window against the current clock. The provider
 * is read only by verify, so it may be supplied late through setProvider but must be non-null
 * before verify runs. main wires a class path key store provider into SamlTicketFactory and runs
 * creation followed by verification on an embedded response.
 */
package de.symetix.smarteditor.common.authentication;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLException;
import org.opensaml.SAMLResponse;

/**
 * Java-Bean Ticket-Implementation for SAML version 1.1
 *
 */
public class Saml1_1Ticket implements Ticket {
	
	private static final Logger LOG = Logger.getLogger(Saml1_1Ticket.class);
	
	/**
	 * Source of the verification certificate; only verify reads it, so replacing it changes which
	 * certificate later checks use.
	 */
	private KeyStoreProvider provider;
	
	/**
	 * Parsed response; once the constructor returns it holds at least one assertion.
	 */
	private SAMLResponse samlResponse;
	

	/**
	 * Built once from the first assertion during construction and returned as is, whether or not
	 * verify has run.
	 */
	private Actor actor;
	
	/**
	 * Any parse failure or an empty response ends construction with a SAMLException, so no ticket
	 * exists without an actor.
	 */
	public Saml1_1Ticket(byte[] bytes, KeyStoreProvider pKeystoreProvider) throws SAMLException {
		try {
			samlResponse = new SAMLResponse( new ByteArrayInputStream(bytes));
			provider = pKeystoreProvider;
			
			// Only the first assertion is used, here and in verify; any further assertions are
			// ignored.
			Iterator lIterator = samlResponse.getAssertions();
			if (!lIterator.hasNext()) {
				throw new SAMLException("SAML response contains no assertion");
			}
			actor = new Saml1_1Actor(lIterator.next());
		}
		catch (SAMLException e) {
			// Logged at info level and rethrown unchanged so callers see the original exception;
			// only SAMLException passes through this handler, other runtime exceptions propagate
			// without logging.
			LOG.info("Catched SAMLException: " + e.getMessage());
			throw e;
		}
	}
	
	
	
	/**
	 * Builds its result by converting the bytes from toBase64 into a String with the platform
	 * default charset; on IOException or SAMLException the error is logged and null is returned,
	 * so callers must handle null.
	 */
	public String asBase64String() {
		try {
			return new String(samlResponse.toBase64());
		} catch (IOException e) {
			LOG.error(e.getMessage(),e);
			return null;
		} catch (SAMLException e) {
			LOG.error(e.getMessage(),e);
			return null;
		}
	}


	/**
	 * Steps run in order: resolve the certificate, check the signature, then the time window, so
	 * an expired but badly signed assertion fails on the signature first. A PolicyException from
	 * the provider is wrapped with its message and cause, leaving SAMLException as the only
	 * checked exception callers handle.
	 */
	public void verify() throws SAMLException {

		try {
			String alias = provider.getAlias();
			KeyAndCertificate keyAndCertificate = provider.resolveByAlias(alias);

			Iterator lIterator = samlResponse.getAssertions();
			
			// Repeats the constructor's check, since the response is read again here rather than
			// reusing the stored actor.
			if (!lIterator.hasNext()) {
				throw new SAMLException("SAML response contains no assertion");
			}
			
			// The same assertion the actor was built from, so the verified data matches what
			// getActor returns.
			SAMLAssertion lAssertion = (SAMLAssertion) lIterator.next();
			lAssertion.verify(keyAndCertificate.getCertificate());
			
			// Example: with NotBefore 10:00 and NotOnOrAfter 11:00, a clock at exactly 10:00
			// passes, because now is not before the start, while exactly 11:00 fails, because now
			// is not before the end. A null bound is simply not enforced.
			Date lNow = new Date();
			Date lNotBefore = lAssertion.getNotBefore();
			if (lNotBefore != null && lNow.before(lNotBefore)) {
				throw new SAMLException("SAML assertion is not yet valid");
			}
			Date lNotOnOrAfter = lAssertion.getNotOnOrAfter();
			if (lNotOnOrAfter != null && !lNow.before(lNotOnOrAfter)) {
				throw new SAMLException("SAML assertion has expired");
			}
		} catch (PolicyException e) {
			LOG.error(e.getMessage(),e);
			throw new SAMLException(e.getMessage(),e);
		}

	}
	
	public Actor getActor() {
		return this.actor;
	}



	public KeyStoreProvider getProvider() {
		return provider;
	}



	public void setProvider(KeyStoreProvider pProvider) {
		provider = pProvider;
	}

	
	
	/**
	 * Manual run that exercises the String path of the factory and then verify; only SAMLException
	 * is caught and logged, so other failures end the program.
	 */
	public static void main(String[] args) {
		String  lSamlResponse = "<Response xmlns=\"urn:oasis:names:tc:SAML:1.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:1.0:assertion\" xmlns:samlp=\"urn:oasis:names:tc:SAML:1.0:protocol\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" IssueInstant=\"2010-11-15T14:53:35.266Z\" MajorVersion=\"1\" MinorVersion=\"1\" ResponseID=\"_8e9597de4258e2cf51078f09bb96f6b8\"><Status><StatusCode Value=\"samlp:Success\"></StatusCode></Status><Assertion xmlns=\"urn:oasis:names:tc:SAML:1.0:assertion\" AssertionID=\"_2b3923d92896daa3a6f9a944ea95111d\" IssueInstant=\"2010-11-15T14:53:35.266Z\" Issuer=\"ct-security\" MajorVersion=\"1\" MinorVersion=\"1\"><Conditions NotBefore=\"2010-11-15T14:53:35.266Z\" NotOnOrAfter=\"2010-11-15T15:53:35.266Z\"></Conditions><AuthenticationStatement AuthenticationInstant=\"2010-11-15T14:53:35.266Z\" AuthenticationMethod=\"urn:oasis:names:tc:SAML:1.0:am:password\"><Subject><NameIdentifier Format=\"urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified\">jdoe</NameIdentifier></Subject></AuthenticationStatement><AttributeStatement><Subject><NameIdentifier Format=\"urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified\">jdoe</NameIdentifier></Subject><Attribute AttributeName=\"urn:symetix:names:sdi-smarteditor:policy:attribute:user-id\" AttributeNamespace=\"urn:ct:names\"><AttributeValue xsi:type=\"xsd:string\">uid=jdoe,ou=People,dc=directory,dc=example</AttributeValue></Attribute><Attribute AttributeName=\"urn:symetix:names:sdi-smarteditor:policy:attribute:group-id\" AttributeNamespace=\"urn:ct:names\"><AttributeValue xsi:type=\"xsd:string\">INSPIRE-Users</AttributeValue></Attribute><Attribute AttributeName=\"mail\" AttributeNamespace=\"urn:ct:names\"><AttributeValue xsi:type=\"xsd:string\">j.doe@mail.example</AttributeValue></Attribute><Attribute AttributeName=\"urn:symetix:names:sdi-smarteditor:policy:attribute:group-name\" AttributeNamespace=\"urn:ct:names\"><AttributeValue xsi:type=\"xsd:string\">INSPIRE-Users</AttributeValue></Attribute><Attribute AttributeName=\"urn:symetix:names:sdi-smarteditor:policy:attribute:role\" AttributeNamespace=\"urn:ct:names\"><AttributeValue xsi:type=\"xsd:string\">mon_Administrator</AttributeValue><AttributeValue xsi:type=\"xsd:string\">inspireuser</AttributeValue><AttributeValue xsi:type=\"xsd:string\">gptRegisteredUser</AttributeValue></Attribute><Attribute AttributeName=\"daswae\" AttributeNamespace=\"urn:ct:names\"><AttributeValue xsi:type=\"xsd:string\"></AttributeValue></Attribute><Attribute AttributeName=\"postalAddress\" AttributeNamespace=\"urn:ct:names\"><AttributeValue xsi:type=\"xsd:string\"></AttributeValue></Attribute><Attribute AttributeName=\"uuid\" AttributeNamespace=\"urn:ct:names\"><AttributeValue xsi:type=\"xsd:string\">ff0ccdd7-821e-3de8-a0d8-3be9d1445f85</AttributeValue></Attribute><Attribute AttributeName=\"dn\" AttributeNamespace=\"urn:ct:names\"><AttributeValue xsi:type=\"xsd:string\">uid=jdoe,ou=people,dc=directory,dc=example</AttributeValue></Attribute><Attribute AttributeName=\"familyname\" AttributeNamespace=\"urn:ct:names\"><AttributeValue xsi:type=\"xsd:string\">Doe</AttributeValue></Attribute></AttributeStatement><ds:Signature xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\">\n" +
		"<ds:SignedInfo>\n" +
		"<ds:CanonicalizationMethod Algorithm=\"http://www.w3.org/2001/10/xml-exc-c14n#\"></ds:CanonicalizationMethod>\n" +
		"<ds:SignatureMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#rsa-sha1\"></ds:SignatureMethod>\n" +
		"<ds:Reference URI=\"#_2b3923d92896daa3a6f9a944ea95111d\">\n" +
		"<ds:Transforms>\n" +
		"<ds:Transform Algorithm=\"http://www.w3.org/2000/09/xmldsig#enveloped-signature\"></ds:Transform>\n" +
		"<ds:Transform Algorithm=\"http://www.w3.org/2001/10/xml-exc-c14n#\"><ec:InclusiveNamespaces xmlns:ec=\"http://www.w3.org/2001/10/xml-exc-c14n#\" PrefixList=\"code ds kind rw saml samlp typens #default xsd xsi\"></ec:InclusiveNamespaces></ds:Transform>\n" +
		"</ds:Transforms>\n" +
		"<ds:DigestMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#sha1\"></ds:DigestMethod>\n" +
		"<ds:DigestValue>vyJtC+yLNAu6WueQucwZGEAmP2A=</ds:DigestValue>\n" +
		"</ds:Reference>\n" +
		"</ds:SignedInfo>\n" +
		"<ds:SignatureValue>\n" +
		"OIRsLidOVZP5SkjfZracAMgC4fUUltZ7+KEOZyzc6ZH1IExOCE+CxBZhnpsMo9btzqZZHsJwq5Kz\n" +
		"nMisuXTMNZooBrcKQyqjQOqg8ZMVh/NLi2FC22kk+ZtmZkGKTwZCb+aWPqBQJY7kUL7DTOtE7zFN\n" +
		"HeB+620aSZrHRlNwfps=\n" +
		"</ds:SignatureValue>\n" +
		"<ds:KeyInfo>\n" +
		"<ds:X509Data>\n" +
		"<ds:X509Certificate>\n" +
		"MIICATCCAWqgAwIBAgIETKH4+TANBgkqhkiG9w0BAQUFADBFMQswCQYDVQQGEwJFVTESMBAGA1UE\n" +
		"ChMJY29uIHRlcnJhMQ8wDQYDVQQLEwZzZXJ2ZXIxETAPBgNVBAMTCHNlY3VyaXR5MB4XDTEwMDky\n" +
		"ODE0MTcyOVoXDTE1MDkwMjE0MTcyOVowRTELMAkGA1UEBhMCRVUxEjAQBgNVBAoTCWNvbiB0ZXJy\n" +
		"YTEPMA0GA1UECxMGc2VydmVyMREwDwYDVQQDEwhzZWN1cml0eTCBnzANBgkqhkiG9w0BAQEFAAOB\n" +
		"jQAwgYkCgYEAjabEyIsPDH/x4Liv+cakIWWhoTMos0Y2Oa30iJ/BZsFqo46OYC3j72thDKV5avE0\n" +
		"qS1TYCmxG/5qrjQqs2Ye0EJVWZBXrx3ZD8P0er2ghqAryWrb1KTIfL8735jWX4IOWmRMcR2il7th\n" +
		"ZBsC8RYmimXhKIo3xXpPO9EnPf4eXi0CAwEAATANBgkqhkiG9w0BAQUFAAOBgQBhdESIvbEqBlq5\n" +
		"vm9q14ZJGCFwnptgTfvMPW0QMoNZhoGzU+qAx38wEuMPAKyIjjPHgzBmpjEKg0jYVZm76H8dMA4d\n" +
		"vdh35DsjJrGHY2C44twjbiecXg4fBnpFuBaKJ2Ykbicf/fOOcNPbmqrpB1oMMuB2nyaqAJ33kzys\n" +
		"SRyXPQ==\n" +
		"</ds:X509Certificate>\n" +
		"</ds:X509Data>\n" +
		"</ds:KeyInfo></ds:Signature></Assertion></Response>";
		
		try {
			ClassPathKeyStoreProvider lProvider = new ClassPathKeyStoreProvider();
			// verify reads this alias back through getAlias to pick the certificate.
			lProvider.setAlias("ct-security");
			lProvider.setAliasPwd("changeit");
			lProvider.setJKSPwd("changeit");
			lProvider.setPath("/.keystore");
			
			SamlTicketFactory lFactory = new SamlTicketFactory();
			lFactory.setProvider(lProvider);
			
			// The factory hands lProvider to the new ticket, so this verify call uses the key
			// store configured above.
			Ticket ticket = lFactory.createTicket(lSamlResponse);
			ticket.verify();
		} catch (SAMLException e) {
			LOG.error(e.getMessage(),e);
		}
		

		
	}

}
