/*
 * Plain holder for an OAuth token's four strings; clone makes a shallow field copy, which suffices
 * because Strings are immutable.
 */
package com.ralverio.companionutil.web;

public class CompanionUtilOAuthToken implements Cloneable {
	public String accessToken;
	public String idToken;
	public String expirationDate;
	public String digest;

	@Override
	public CompanionUtilOAuthToken clone() {
		try {
			return (CompanionUtilOAuthToken)super.clone();
		} catch (CloneNotSupportedException e) {
		}
		return null;
	}
}
