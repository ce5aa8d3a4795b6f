package de.symetix.smarteditor.common.authentication;

import org.opensaml.SAMLException;

/**
 * An authentication ticket that can be encoded, verified and asked for its actor.
 */
public interface Ticket {

	String asBase64String();

	void verify() throws SAMLException;

	Actor getActor();

}
