/*
 * Holds the one account-app attribute for the whole process; each manager reads it once when
 * constructed, so a later change reaches only managers made afterwards.
 */
package com.draratro.snei.np.android.sso.client;

/**
 * Process-wide configuration of the sign-on client.
 */
public final class SsoClientConfiguration {

	/**
	 * Default attribute, used until setAttribute replaces it.
	 */
	private static SsoClientAttribute attribute = new SsoClientAttribute();

	private SsoClientConfiguration() {}

	public static synchronized void setAttribute(SsoClientAttribute newAttribute) {
		attribute = newAttribute;
	}

	static synchronized SsoClientAttribute getAttribute() {
		return attribute;
	}
}
