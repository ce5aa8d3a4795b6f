/*
 * Pairs a key with its certificate as resolveByAlias returns them. That method builds one only
 * when both parts are non-null, but the constructor itself does not check.
 */
package de.symetix.smarteditor.common.authentication;

import java.security.Key;
import java.security.cert.Certificate;

/**
 * A keystore entry's key together with its certificate.
 */
public class KeyAndCertificate {

	private final Key key;

	private final Certificate certificate;

	public KeyAndCertificate(Key pKey, Certificate pCertificate) {
		key = pKey;
		certificate = pCertificate;
	}

	public Key getKey() {
		return key;
	}

	public Certificate getCertificate() {
		return certificate;
	}

}
