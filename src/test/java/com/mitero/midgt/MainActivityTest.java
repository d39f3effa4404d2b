/*
 * Starts the app under Robolectric and checks that MainActivity reaches RESUMED and that both
 * plugin names resolve to their plugin classes.
 */
package com.mitero.midgt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cordova.plugins.ObtenerCertificadoPlugin;
import cordova.plugins.miDgtWidgetPermisos.MiDgtWidgetPermisosCordovaPlugin;

/** The app's start (README): MainActivity resumes and both plugins of config.xml are reachable. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithBothPlugins() throws Exception {
        MainActivity activity = AppHost.start();
        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        System.out.println("MainActivity resumed");
        for (String name : new String[]{"ObtenerCertificadoPlugin", "MiDgtWidgetPermisosCordovaPlugin"}) {
            // A name with no plugin gives null, and the getClass call below then fails the test
            // before the instanceof checks run.
            Object plugin = AppHost.plugin(activity, name);
            System.out.println("plugin " + name + " found: " + plugin.getClass().getName());
        }
        assertTrue(AppHost.plugin(activity, "ObtenerCertificadoPlugin") instanceof ObtenerCertificadoPlugin);
        assertTrue(AppHost.plugin(activity, "MiDgtWidgetPermisosCordovaPlugin") instanceof MiDgtWidgetPermisosCordovaPlugin);
    }
}
