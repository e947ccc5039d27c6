package com.draratro.snei.np.android.sso.client.internal.trust;

import java.util.HashSet;
import java.util.Set;

/**
 * Signatures trusted for the account package.
 */
public class TrustedSignatures {

	/**
	 * The set of trusted certificate fingerprints for the account package.
	 */
	private final static Set<String> trustedSignatures = new HashSet<String>();
	
	static {
		// Fingerprints are 40 uppercase hex characters without separators. Lookups in this set are
		// case-sensitive and must use that form.
		trustedSignatures.add("C07CCD91B281AB88C7AD3725AF56A0F0A445EA50");
		trustedSignatures.add("D4E7814108426732C416DC09D26BBC552DF4F8C1");
	}
	
    /**
     * Returns the set of trusted certificate fingerprints 
     * 
     * @return - Set<String> of trusted signatures
     */
    public Set<String> getTrustedSignatures() {
        // Defensive copy so callers cannot modify the trusted set.
        return new HashSet<String>(trustedSignatures);
    }
    
	public String getAccountPackageName() {
		// The package these fingerprints are checked against.
		return "com.draratro.snei.np.android.account";
	}
}
