/*
 * Builds Saml1_1Ticket instances from either plain SAML XML text or Base64 text; both paths turn
 * the text into UTF-8 bytes and end in the private byte-array method, which gives each new ticket
 * the provider the factory holds at that moment.
 */
package de.symetix.smarteditor.common.authentication;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.opensaml.SAMLException;

public class SamlTicketFactory implements TicketFactory {
	
	private static final Logger LOG = Logger.getLogger(SamlTicketFactory.class);
	
	private KeyStoreProvider provider;
	
	public Ticket createTicket(String pTicket) throws SAMLException {
		
		// Null text yields null instead of an exception.
		if (pTicket == null) {
			return null;
		}
		
		if (LOG.isDebugEnabled()) {
			// the ticket itself is a credential and is not written to the log
			LOG.debug("Encoding ticket of length " + pTicket.length());
		}
		
		try {
			return createTicket(pTicket.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return createTicket(pTicket.getBytes());
		}
		
	}
	
	private Ticket createTicket(byte[] bytes) throws SAMLException {
		if (bytes == null) {
			return null;
		}
		// The provider reference is copied into the ticket, so a later setProvider on the factory
		// does not affect tickets already created.
		return new Saml1_1Ticket(bytes, this.provider);
	}

	/**
	 * No null check here, so a null argument fails in getBytes with a NullPointerException.
	 */
	public Ticket createTicketFromBase64(String pBase64Ticket) throws SAMLException {
		
		byte[] lBytes;
		try {
			lBytes = pBase64Ticket.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			lBytes = pBase64Ticket.getBytes();
		}
		
		Base64 lBase64 = new Base64();
		// The decoded bytes are treated as the SAML XML itself and parsed by the ticket
		// constructor.
		byte[] lDecodedBytes = lBase64.decode(lBytes);

		return createTicket(lDecodedBytes);
	}


	public KeyStoreProvider getProvider() {
		return provider;
	}


	public void setProvider(KeyStoreProvider pProvider) {
		provider = pProvider;
	}
	
}
