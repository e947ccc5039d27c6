package com.ralverio.companionutil.web;

public class CompanionUtilAccount implements Cloneable {
    public String accountId;
    public String mAccountId;
    public String onlineId;
    public String region;
    public String language;
    public boolean ps4Available;
    public String jsonString;

    @Override
    public CompanionUtilAccount clone() {
        try {
            // Shallow copy; the clone shares its String values, which cannot change.
            return (CompanionUtilAccount) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
