package com.ralverio.companionutil;

import android.content.Context;

/**
 * The NP name that stands for "*" in the web clients' host names, taken from the setting
 * companionutil_np_name (res/values/strings_signin.xml).
 */
public class CompanionUtilNpConfig {

    public String getNpName(Context context) {
        return context.getString(R.string.companionutil_np_name);
    }
}
