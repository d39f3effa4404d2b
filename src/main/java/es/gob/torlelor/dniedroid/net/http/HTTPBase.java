package es.gob.torlelor.dniedroid.net.http;

import es.gob.torlelor.dniedroid.net.http.java.HTTPClient;

import logging.Logger2;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;
import java.util.Map;

/** Define los métodos comunes para la red de salida. */
public abstract class HTTPBase {

	/**
	 * One logger, tagged "HTTPClient", shared by every subclass of this base.
	 */
	protected static final Logger2 logger = new Logger2("HTTPClient"); //$NON-NLS-1$

	/** Indica si se deber&aacute; mostrar por el log el contenido de la comunicaci&oacute;n de
	 * Solicitud&ndash;Respuesta que se lleva a cabo durante la llamada al servicio. */
	public static boolean ShowConnectionTrace = false;

	/** Juego de caracteres por defecto */
	protected Charset charset = StandardCharsets.UTF_8;

	/** Almacena el &uacute;ltimo c&oacute;digo de respuesta procesado */
	protected int lastResponse = -1;

	/** Almacena las cabeceras de respuesta */
	protected Map<String, List<String>> responseHeaders = null;

	/** Establece los algoritmos de firma que admite el cliente TLS. */
	@SuppressWarnings("removal")
	public static void SetTlsClientCompatibleAlgorithm() {
		// A denied property write surfaces as a SecurityException, which is a RuntimeException, so
		// it is logged here and not thrown to the caller.
		try {
			AccessController.doPrivileged(
					(PrivilegedAction<Void>) () -> {
						// This is a JVM-wide system property, so it affects every TLS client in
						// the process. It limits the advertised signature schemes to the four RSA
						// PKCS#1 ones, SHA-1 among them.
						System.setProperty("jdk.tls.client.SignatureSchemes",  //$NON-NLS-1$
								"rsa_pkcs1_sha1, rsa_pkcs1_sha256, rsa_pkcs1_sha384, rsa_pkcs1_sha512");  //$NON-NLS-1$
						return null;
					});			
		}
		catch (final RuntimeException e) {
			logger.error("Failed to get system property: " + e.getMessage()); //$NON-NLS-1$
		}
	}

	/**
	 * Indica el literal correspondiente al c&oacute;digo HTTP de respuesta a una solicitud.
	 * @param code C&oacute;digo de respuesta de la solicitud.
	 * @return El literal del c&oacute;digo de respuesta o cadena vac&iacute;a si no se reconoci&oacute; el c&oacute;digo.
	 */
	protected static String statusText(final int code) {

		// Maps the HttpURLConnection constants to their names. Any other code, including the -1
		// "no response yet" value, gives an empty string.
		switch (code) {
		case HttpURLConnection.HTTP_OK:
			return "OK"; //$NON-NLS-1$

		case HttpURLConnection.HTTP_CREATED:
			return "CREATED"; //$NON-NLS-1$

		case HttpURLConnection.HTTP_ACCEPTED:
			return "ACCEPTED"; //$NON-NLS-1$

		case HttpURLConnection.HTTP_NOT_AUTHORITATIVE:
			return "NOT_AUTHORITATIVE"; //$NON-NLS-1$

		case HttpURLConnection.HTTP_NO_CONTENT:
			return "NO_CONTENT"; //$NON-NLS-1$

		case HttpURLConnection.HTTP_RESET:
			return "RESET"; //$NON-NLS-1$

		case HttpURLConnection.HTTP_PARTIAL:
			return "PARTIAL"; //$NON-NLS-1$

		case HttpURLConnection.HTTP_MULT_CHOICE:
			return "MULT_CHOICE"; //$NON-NLS-1$

		case HttpURLConnection.HTTP_MOVED_PERM:
			return "MOVED_PERM"; //$NON-NLS-1$

		case HttpURLConnection.HTTP_MOVED_TEMP:
			return "MOVED_TEMP"; //$NON-NLS-1$

		case HttpURLConnection.HTTP_SEE_OTHER:
			return "SEE_OTHER"; //$NON-NLS-1$

		case HttpURLConnection.HTTP_NOT_MODIFIED:
			return "NOT_MODIFIED"; //$NON-NLS-1$

		case HttpURLConnection.HTTP_USE_PROXY:
			return "USE_PROXY"; //$NON-NLS-1$

		case HttpURLConnection.HTTP_BAD_REQUEST:
			return "BAD_REQUEST"; //$NON-NLS-1$

		case HttpURLConnection.HTTP_UNAUTHORIZED:
			return "UNAUTHORIZED"; //$NON-NLS-1$

		case HttpURLConnection.HTTP_PAYMENT_REQUIRED:
			return "PAYMENT_REQUIRED"; //$NON-NLS-1$

		case HttpURLConnection.HTTP_FORBIDDEN:
			return "FORBIDDEN"; //$NON-NLS-1$

		case HttpURLConnection.HTTP_NOT_FOUND:
			return "NOT_FOUND"; //$NON-NLS-1$

		case HttpURLConnection.HTTP_BAD_METHOD:
			return "BAD_METHOD"; //$NON-NLS-1$

		case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
			return "NOT_ACCEPTABLE"; //$NON-NLS-1$

		case HttpURLConnection.HTTP_PROXY_AUTH:
			return "PROXY_AUTH"; //$NON-NLS-1$

		case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
			return "CLIENT_TIMEOUT"; //$NON-NLS-1$

		case HttpURLConnection.HTTP_CONFLICT:
			return "CONFLICT"; //$NON-NLS-1$

		case HttpURLConnection.HTTP_GONE:
			return "GONE"; //$NON-NLS-1$

		case HttpURLConnection.HTTP_LENGTH_REQUIRED:
			return "LENGTH_REQUIRED"; //$NON-NLS-1$

		case HttpURLConnection.HTTP_PRECON_FAILED:
			return "PRECON_FAILED"; //$NON-NLS-1$

		case HttpURLConnection.HTTP_ENTITY_TOO_LARGE:
			return "ENTITY_TOO_LARGE"; //$NON-NLS-1$

		case HttpURLConnection.HTTP_REQ_TOO_LONG:
			return "REQ_TOO_LONG"; //$NON-NLS-1$

		// This literal keeps the "HTTP_" prefix, unlike the other cases, so code comparing the
		// text must use it exactly as written.
		case HttpURLConnection.HTTP_UNSUPPORTED_TYPE:
			return "HTTP_UNSUPPORTED_TYPE"; //$NON-NLS-1$

		case HttpURLConnection.HTTP_INTERNAL_ERROR:
			return "INTERNAL_ERROR"; //$NON-NLS-1$

		case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
			return "NOT_IMPLEMENTED"; //$NON-NLS-1$

		case HttpURLConnection.HTTP_BAD_GATEWAY:
			return "BAD_GATEWAY"; //$NON-NLS-1$

		case HttpURLConnection.HTTP_UNAVAILABLE:
			return "UNAVAILABLE"; //$NON-NLS-1$

		case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
			return "GATEWAY_TIMEOUT"; //$NON-NLS-1$

		// HTTP_VERSION is 505, "HTTP Version Not Supported".
		case HttpURLConnection.HTTP_VERSION:
			return "VERSION"; //$NON-NLS-1$

		default:
			return ""; //$NON-NLS-1$
		}
	}

	/**
	 * Muestra por el log la solicitud enviada y la respuesta obtenida si {@link #ShowConnectionTrace}
	 * est&aacute; activo.
	 * @param method M&eacute;todo HTTP de la solicitud.
	 * @param url Direcci&oacute;n del servicio.
	 * @param params Par&aacute;metros del formulario.
	 * @param headers Cabeceras de la solicitud.
	 * @param body Cuerpo de la respuesta, cuyo c&oacute;digo es el de {@link #lastResponse}. */
	protected void traceConnection(final String method, final String url, final Map<String, String> params,
			final Map<String, String> headers, final byte[] body) {
		if (ShowConnectionTrace) {
			logger.log("Request: " + method + " " + url + " params " + params + " headers " + headers); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			logger.log("Response: " + this.lastResponse + " " + statusText(this.lastResponse) + " " + new String(body, this.charset)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	/** Devuelve el &uacute;ltimo estado de la respuesta.
	 * <p>Previamente a llamar a este m&eacute;todo, se deber&iacute;a haber realizado la conexi&oacute;n
	 * con el Servidor.</p>
	 * @return Estado de la respuesta.
	 * @throws IOException Cuando un {@link HTTPClient} a&uacute;n no ha obtenido la respuesta.
	 * @see HTTPBase#getStringResponse() */
	public int getLastResponse() throws IOException {
		// -1 means no response has been read yet. Only HTTPClient instances throw; other
		// subclasses get -1 back.
		if (this.lastResponse == -1 && this instanceof HTTPClient) {
			throw new IOException("Must get HTTP response first!. See 'get[Stream | String | ByteArray]Response()' available methods."); //$NON-NLS-1$
		}

		return this.lastResponse;
	}

	/**
	 * Devuelve las cabeceras HTTP de respuesta del servidor.
	 * <p>Previamente a llamar a este m&eacute;todo, se deber&iacute;a haber realizado la conexi&oacute;n
	 * con el Servidor.</p>
	 * @return Cabeceras de la respuesta.
	 * @throws IOException Cuando un {@link HTTPClient} a&uacute;n no ha obtenido la respuesta.
	 * @see HTTPBase#getStringResponse() */
	public Map<String, List<String>> getResponseHeaders() throws IOException {
		// The guard checks lastResponse, not the map, so for subclasses other than HTTPClient this
		// can return null before any request.
		if (this.lastResponse == -1 && this instanceof HTTPClient) {
			throw new IOException("Must get HTTP response first!. See 'get[Stream | String | ByteArray]Response()' available methods."); //$NON-NLS-1$
		}

		return this.responseHeaders;
	}

	/** Obtiene el c&oacute;digo de respuesta del Servidor.
	 * @return C&oacute;digo de respuesta del Servidor.
	 * @throws IOException Cuando el Servidor no haya respondido o
	 * exista alg&uacute;n problema de comunicaci&oacute;n. */
	public abstract int getResponse() throws IOException;

	/**
	 * Obtiene un <code>InputStream</code> con la respuesta del Servidor.
	 * @return <code>InputStream</code> con la respuesta del Servidor.
	 * @throws IOException Cuando se produce un error al realizar la consulta. */
	public abstract InputStream getStreamResponse() throws IOException;

	/**
	 * Obtiene un <code>String</code> con la respuesta del Servidor.
	 * @return <code>String</code> con la respuesta del Servidor.
	 * @throws IOException Cuando se produce un error al realizar la consulta. */
	public abstract String getStringResponse() throws IOException;

	/**
	 * Obtiene un <code>String</code> con la respuesta del Servidor.
	 * @param cs Juego de caracteres para la generaci&oacute;n de la cadena.
	 * @return <code>String</code> con la respuesta del servidor.
	 * @throws IOException Cuando se produce un error al realizar la consulta.
	 * @see HTTPBase#getStringResponse() */
	public abstract String getStringResponse(Charset cs) throws IOException;

	/**
	 * Obtiene un <code>byte[]</code> con la respuesta del Servidor.
	 * @return <code>byte[]</code> con la respuesta del Servidor.
	 * @throws IOException Cuando se produce un error al realizar la consulta. */
	public abstract byte[] getByteArrayResponse() throws IOException;
}
