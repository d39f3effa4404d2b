/*
 * Keeps a dialog and a context in static fields shared by the whole process; each setter call
 * replaces the earlier value. The private constructor stops instances.
 */
package es.gob.torlelor.dniedroid.gui;

import android.app.Dialog;
import android.content.Context;

/**
 * Holds the password dialog and the context the library shows its dialogs with. A null dialog
 * leaves the library's own.
 */
public final class PasswordUI {

    private static Dialog passwordDialog = null;
    private static Context appContext = null;

    private PasswordUI() {
        // Implementación vacia
    }

    public static void setPasswordDialog(final Dialog dialog) {
        passwordDialog = dialog;
    }

    public static void setAppContext(final Context context) {
        appContext = context;
    }
}
