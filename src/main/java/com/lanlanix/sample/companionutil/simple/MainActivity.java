/*
 * Loads a native library when the class is first loaded, then on create opens the GameDiscovery
 * activity, leaving this activity beneath it.
 */
package com.lanlanix.sample.companionutil.simple;

import android.content.Intent;
import android.os.Bundle;

import cc.fwtech.fwActivity;

public class MainActivity extends fwActivity{

    static {
        System.loadLibrary("erica_pairing");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(MainActivity.this, GameDiscovery.class);
        startActivity(intent);

    }
}
