/*
 * Holds test helpers that start MainActivity under Robolectric through its whole start-up and
 * fetch its Cordova plugins by name. Results keeps each plugin result in a list instead of sending
 * it to a web view.
 */
package com.mitero.midgt;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;

/** Starts MainActivity as Android does and reaches the plugins that res/xml/config.xml registers. */
public final class AppHost {

    private AppHost() {
    }

    public static MainActivity start() {
        // setup() takes the activity through create, start and resume, as Android does when it
        // opens the app.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static CordovaPlugin plugin(MainActivity activity, String name) throws ReflectiveOperationException {
        // CordovaActivity has no public getter for its web view, so the appView field is read by
        // reflection; if the field is renamed, NoSuchFieldException is thrown.
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        return ((CordovaWebView) appView.get(activity)).getPluginManager().getPlugin(name);
    }

    /** The callback the web layer would get: it keeps every result a plugin sends. */
    public static final class Results extends CallbackContext {
        public final List<PluginResult> results = new ArrayList<>();

        public Results() {
            // Callback id "test" and a null web view: nothing goes out, since sendPluginResult is
            // overridden.
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            // Every result is kept, in the order sent, so a test can count them.
            results.add(pluginResult);
        }
    }
}
