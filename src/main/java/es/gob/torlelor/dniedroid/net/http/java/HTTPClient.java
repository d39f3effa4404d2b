/*
 * Sends one form-encoded POST to a fixed URL and answers every read from that single exchange. The
 * first getter calls connect, which applies the optional socket factory and headers and writes the
 * parameters as the body. connect then stores the body here and the status and headers in
 * inherited fields, and later getters reuse them without sending again. Setters therefore only
 * have an effect before the first getter.
 */
package es.gob.torlelor.dniedroid.net.http.java;

import es.gob.torlelor.dniedroid.net.http.HTTPBase;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/** Cliente HTTP sobre <code>java.net</code> que env&iacute;a los par&aacute;metros como formulario (POST). */
public class HTTPClient extends HTTPBase {

	private final String url;
	private final Map<String, String> params;

	/** Cabeceras de la solicitud; <code>null</code> si no hay. */
	private Map<String, String> requestProperties = null;

	/** Factor&iacute;a de sockets para HTTPS; <code>null</code> deja la del sistema. */
	private SSLSocketFactory sslSocketFactory = null;

	/** Cuerpo de la respuesta, le&iacute;do una sola vez. */
	private byte[] response = null;

	/**
	 * @param url Direcci&oacute;n del servicio.
	 * @param params Par&aacute;metros del formulario. */
	public HTTPClient(final String url, final Map<String, String> params) {
		this.url = url;
		this.params = params;
	}

	public void setSSLSocketFactory(final SSLSocketFactory sslSocketFactory) {
		this.sslSocketFactory = sslSocketFactory;
	}

	public void setRequestProperties(final Map<String, String> requestProperties) {
		this.requestProperties = requestProperties;
	}

	/** Env&iacute;a la solicitud la primera vez y guarda c&oacute;digo, cabeceras y cuerpo de la respuesta. */
	private byte[] connect() throws IOException {
		// A non-null body, even an empty one, means the request was already made, so nothing is
		// sent twice.
		if (this.response != null) {
			return this.response;
		}
		final HttpURLConnection conn = (HttpURLConnection) new URL(this.url).openConnection();
		// The custom socket factory applies only to an https URL; a plain http connection ignores
		// it.
		if (this.sslSocketFactory != null && conn instanceof HttpsURLConnection) {
			((HttpsURLConnection) conn).setSSLSocketFactory(this.sslSocketFactory);
		}
		if (this.requestProperties != null) {
			for (final Map.Entry<String, String> property : this.requestProperties.entrySet()) {
				conn.setRequestProperty(property.getKey(), property.getValue());
			}
		}
		final StringBuilder form = new StringBuilder();
		if (this.params != null) {
			for (final Map.Entry<String, String> param : this.params.entrySet()) {
				// Keys and values are URL-encoded in the inherited charset and joined with & in
				// the map's order: key "a" with value "b c" gives a=b+c.
				form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getKey(), this.charset.name())) //$NON-NLS-1$ //$NON-NLS-2$
					.append('=').append(URLEncoder.encode(param.getValue(), this.charset.name()));
			}
		}
		conn.setRequestMethod("POST"); //$NON-NLS-1$
		// Set after the caller's headers, so it replaces any Content-Type given among them.
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); //$NON-NLS-1$ //$NON-NLS-2$
		// Needed for getOutputStream to be allowed; the body is written even when there are no
		// parameters.
		conn.setDoOutput(true);
		try (OutputStream os = conn.getOutputStream()) {
			os.write(form.toString().getBytes(this.charset));
		}
		final int code = conn.getResponseCode();
		// Error answers (4xx, 5xx) carry their body in the error stream.
		try (InputStream is = code < HttpURLConnection.HTTP_BAD_REQUEST ? conn.getInputStream() : conn.getErrorStream()) {
			// getErrorStream can give null when there is no body, and that case is stored as an
			// empty array.
			this.response = is == null ? new byte[0] : is.readAllBytes();
		}
		this.responseHeaders = conn.getHeaderFields();
		// Stored before the trace, and read back by getResponse after connect.
		this.lastResponse = code;
		traceConnection("POST", this.url, this.params, this.requestProperties, this.response); //$NON-NLS-1$
		return this.response;
	}

	@Override
	public int getResponse() throws IOException {
		connect();
		return this.lastResponse;
	}

	@Override
	public InputStream getStreamResponse() throws IOException {
		return new ByteArrayInputStream(connect());
	}

	@Override
	public String getStringResponse() throws IOException {
		return getStringResponse(this.charset);
	}

	@Override
	public String getStringResponse(final Charset cs) throws IOException {
		return new String(connect(), cs);
	}

	@Override
	public byte[] getByteArrayResponse() throws IOException {
		return connect();
	}
}
