package de.symetix.smarteditor.common.authentication;

import org.opensaml.SAMLAssertion;

/**
 * Actor for SAML version 1.1, built from the assertion that describes it.
 */
public class Saml1_1Actor implements Actor {

	private final SAMLAssertion assertion;

	/**
	 * Takes the element of the response's raw assertion iterator, which must be a SAMLAssertion.
	 */
	public Saml1_1Actor(Object pAssertion) {
		assertion = (SAMLAssertion) pAssertion;
	}

}
