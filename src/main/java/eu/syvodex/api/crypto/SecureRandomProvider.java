/*
 * Keeps one SecureRandom, created when the class is initialized, and hands the same instance to
 * every getSecureRandom caller; getInstance returns a lazily created holder singleton.
 */
package eu.syvodex.api.crypto;

import java.security.SecureRandom;

/**
 * A {@link SecureRandom} provider, uses initialization on demand holder pattern. 
 * 
 */
public class SecureRandomProvider {
	
	private static class Holder {
		static final SecureRandomProvider INSTANCE = new SecureRandomProvider();
	}
	
	private static final SecureRandom secureRandom;
	
	static {
		secureRandom = new SecureRandom();
	}

	public static SecureRandomProvider getInstance() {
		return Holder.INSTANCE;
	}
	
	public static SecureRandom getSecureRandom() {
		getInstance();
		return secureRandom;
	}
}
