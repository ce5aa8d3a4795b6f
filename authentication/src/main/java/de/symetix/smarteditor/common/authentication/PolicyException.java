package de.symetix.smarteditor.common.authentication;

/**
 * Thrown when a key or certificate needed by a security policy cannot be resolved.
 */
public class PolicyException extends Exception {

	private static final long serialVersionUID = 1L;

	public PolicyException(String pMessage) {
		super(pMessage);
	}

	public PolicyException(String pMessage, Throwable pCause) {
		super(pMessage, pCause);
	}

}
