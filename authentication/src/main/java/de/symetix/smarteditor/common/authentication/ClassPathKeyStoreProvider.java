package de.symetix.smarteditor.common.authentication;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;

/**
 * Resolves keys and certificates from a JKS keystore that is read from the classpath.
 */
public class ClassPathKeyStoreProvider implements KeyStoreProvider {

	private String alias;

	private String aliasPwd;

	private String jksPwd;

	private String path;

	/**
	 * Gives the configured alias.
	 */
	public String getAlias() {
		return alias;
	}

	/**
	 * Loads the keystore anew on each call; a missing keystore, a wrong password or an unknown
	 * alias is a PolicyException.
	 */
	public KeyAndCertificate resolveByAlias(String pAlias) throws PolicyException {
		InputStream lIn = ClassPathKeyStoreProvider.class.getResourceAsStream(path);
		if (lIn == null) {
			throw new PolicyException("Keystore not found on the classpath: " + path);
		}
		try {
			KeyStore lKeyStore = KeyStore.getInstance("JKS");
			lKeyStore.load(lIn, jksPwd.toCharArray());
			Key lKey = lKeyStore.getKey(pAlias, aliasPwd.toCharArray());
			Certificate lCertificate = lKeyStore.getCertificate(pAlias);
			if (lKey == null || lCertificate == null) {
				throw new PolicyException("No key and certificate under alias " + pAlias + " in " + path);
			}
			return new KeyAndCertificate(lKey, lCertificate);
		} catch (GeneralSecurityException e) {
			throw new PolicyException("Cannot read alias " + pAlias + " from " + path + ": " + e.getMessage(), e);
		} catch (IOException e) {
			throw new PolicyException("Cannot read keystore " + path + ": " + e.getMessage(), e);
		} finally {
			try {
				lIn.close();
			} catch (IOException e) {
				// nothing left to read
			}
		}
	}

	public void setAlias(String pAlias) {
		alias = pAlias;
	}

	public void setAliasPwd(String pAliasPwd) {
		aliasPwd = pAliasPwd;
	}

	public void setJKSPwd(String pJKSPwd) {
		jksPwd = pJKSPwd;
	}

	public void setPath(String pPath) {
		path = pPath;
	}

}
