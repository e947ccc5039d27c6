package com.draratro.snei.np.android.sso.client;

import com.draratro.snei.np.android.sso.client.internal.trust.TrustedSignatures;

import java.util.Set;

/**
 * The account app the sign-on service type relies on: its package and the certificate fingerprints
 * (SHA-1, 40 upper-case hex characters) it must be signed with.
 */
public class SsoClientAttribute {

	private final TrustedSignatures trusted = new TrustedSignatures();

	public String getPackageName() {
		return trusted.getAccountPackageName();
	}

	public Set<String> getSignatureFingerprintSet() {
		return trusted.getTrustedSignatures();
	}
}
