/*
 * Starts the app by letting CordovaActivity read its configuration and then opening the configured
 * start page.
 */
package com.mitero.midgt;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's start: the Cordova activity that loads the launch page named by res/xml/config.xml.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // launchUrl is filled while super.onCreate reads the configuration, so this call must come
        // after it.
        loadUrl(launchUrl);
    }
}
