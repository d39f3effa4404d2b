/*
 * Holds two static helpers: a null check over any number of arguments that names the position of
 * the first null, and a loader that reads a PKCS#12 store from an Android raw resource.
 */
package es.gob.torlelor.dniedroid.net.tool;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/** Utilidades de red. */
public final class ToolBox {

	private ToolBox() {
	}

	/** Comprueba que ning&uacute;n par&aacute;metro sea nulo.
	 * @param objects Par&aacute;metros a comprobar.
	 * @throws IllegalArgumentException Con la posici&oacute;n del primer par&aacute;metro nulo. */
	public static void notNull(final Object... objects) {
		// Positions count from zero, so notNull(a, null, b) throws "Parameter 1 is null"; a call
		// with no arguments passes.
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] == null) {
				throw new IllegalArgumentException("Parameter " + i + " is null"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	/** Carga un almac&eacute;n PKCS#12 sin contrase&ntilde;a de un recurso <code>raw</code>.
	 * @param resource Identificador del recurso.
	 * @param context Contexto con los recursos de la aplicaci&oacute;n.
	 * @return Almac&eacute;n cargado. */
	public static KeyStore getKeyStoreFromResource(final int resource, final Context context) throws GeneralSecurityException, IOException {
		final KeyStore keyStore = KeyStore.getInstance("PKCS12"); //$NON-NLS-1$
		// try-with-resources closes the resource stream even when load throws.
		try (InputStream is = context.getResources().openRawResource(resource)) {
			keyStore.load(is, null);
		}
		return keyStore;
	}
}
