/*
 * Holds one public, mutable URL string and has no behaviour of its own.
 */
package com.ralverio.companionutil.web;

public class CompanionUtilBaseUrl {
    public String url;
}
