package de.symetix.smarteditor.common.authentication;

import org.opensaml.SAMLException;

/**
 * Creates tickets from their XML or Base64 form.
 */
public interface TicketFactory {

	Ticket createTicket(String pTicket) throws SAMLException;

	Ticket createTicketFromBase64(String pBase64Ticket) throws SAMLException;

}
