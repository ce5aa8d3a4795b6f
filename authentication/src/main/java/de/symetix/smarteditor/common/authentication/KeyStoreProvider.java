package de.symetix.smarteditor.common.authentication;

/**
 * Names the alias to use and resolves keystore entries by alias.
 */
public interface KeyStoreProvider {

	String getAlias();

	KeyAndCertificate resolveByAlias(String alias) throws PolicyException;

}
