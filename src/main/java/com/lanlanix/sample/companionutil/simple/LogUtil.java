/*
 * Wraps android.util.Log so that every call passes through one switch. With DEBUG true, each
 * method forwards to the Log method of the same level and returns its result; with DEBUG false, it
 * returns 0 without logging.
 */
package com.lanlanix.sample.companionutil.simple;

import android.util.Log;

public class LogUtil {
    
    /**
     * A compile-time constant; setting it to false silences every method here.
     */
    private static final boolean DEBUG = true;
    
    public static int v( String tag, String msg ) {
        int ret = 0;
        if ( DEBUG ) {
            ret = Log.v( tag, msg );
        }
        return ret;
    }

    public static int d( String tag, String msg ) {
        int ret = 0;
        if ( DEBUG ) {
            ret = Log.d( tag, msg );
        }
        return ret;
    }
    
    public static int i( String tag, String msg ) {
        int ret = 0;
        if ( DEBUG ) {
            ret = Log.i( tag, msg );
        }
        return ret;
    }

    public static int w( String tag, String msg ) {
        int ret = 0;
        if ( DEBUG ) {
            ret = Log.w( tag, msg );
        }
        return ret;
    }

    public static int e( String tag, String msg ) {
        int ret = 0;
        if ( DEBUG ) {
            ret = Log.e( tag, msg );
        }
        return ret;
    }
}
