/*
 * Sends HTTP requests through OkHttp and keeps the answer, so the several getters inherited from
 * HTTPBase all read one network exchange. A caller makes the client with Builder, which can carry
 * an SSL socket factory and a trust store. It then passes a RequestBuilder to setRequest and calls
 * any getter. The first getter runs the call and stores the body, headers and status code, and
 * later getters reuse the stored body. setRequest drops that stored answer, so the next getter
 * sends the new request.
 */
package es.gob.torlelor.dniedroid.net.http.okhttp;

import es.gob.torlelor.dniedroid.net.http.HTTPBase;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Cliente HTTP sobre OkHttp. Una instancia sirve varias solicitudes: cada {@link #setRequest(RequestBuilder)}
 * sustituye la anterior. */
public class OkHTTPClient extends HTTPBase {

	/**
	 * One OkHttp client, built once by Builder, serves every request this instance sends.
	 */
	private final OkHttpClient client;

	/**
	 * Stays null until setRequest is called; connect builds the OkHttp request from it, so
	 * setRequest must run before any getter.
	 */
	private RequestBuilder request = null;

	/** Cuerpo de la respuesta a la solicitud actual, le&iacute;do una sola vez. */
	private byte[] response = null;

	private OkHTTPClient(final OkHttpClient client) {
		this.client = client;
	}

	/** @param sslSocketFactory Factor&iacute;a de sockets para HTTPS; <code>null</code> deja la del sistema.
	 * @return Constructor del cliente. */
	public static Builder getBuilder(final SSLSocketFactory sslSocketFactory) {
		return new Builder(sslSocketFactory);
	}

	/** Establece la solicitud que se env&iacute;a en la siguiente lectura de la respuesta. */
	public void setRequest(final RequestBuilder request) {
		this.request = request;
		// Clearing the stored body makes the next getter send the new request instead of returning
		// the old answer; -1 means no status code yet.
		this.response = null;
		this.responseHeaders = null;
		this.lastResponse = -1;
	}

	private byte[] connect() throws IOException {
		// A null body means not sent yet. An empty body is stored as a zero-length array, not
		// null, so it is not sent again either.
		if (this.response == null) {
			// try-with-resources closes the Response, and with it the connection, once the body
			// has been read in full.
			try (Response resp = this.client.newCall(this.request.build()).execute()) {
				this.response = resp.body().bytes();
				this.responseHeaders = resp.headers().toMultimap();
				this.lastResponse = resp.code();
				// Runs only after a successful exchange, and once per request, because later
				// getters skip this block.
				traceConnection(this.request.method, this.request.url, this.request.params, this.request.requestProperties, this.response);
			}
		}
		return this.response;
	}

	@Override
	public int getResponse() throws IOException {
		connect();
		return this.lastResponse;
	}

	@Override
	public InputStream getStreamResponse() throws IOException {
		// Each call returns a new stream over the same stored bytes, so reading one stream does
		// not use up the others.
		return new ByteArrayInputStream(connect());
	}

	@Override
	public String getStringResponse() throws IOException {
		// Uses the charset field inherited from HTTPBase.
		return getStringResponse(this.charset);
	}

	@Override
	public String getStringResponse(final Charset cs) throws IOException {
		return new String(connect(), cs);
	}

	@Override
	public byte[] getByteArrayResponse() throws IOException {
		// Returns the stored array itself, so a caller that changes it also changes what the later
		// getters return.
		return connect();
	}

	/** Constructor del cliente. */
	public static final class Builder {

		private final SSLSocketFactory sslSocketFactory;
		private KeyStore trustCertStore = null;

		private Builder(final SSLSocketFactory sslSocketFactory) {
			this.sslSocketFactory = sslSocketFactory;
		}

		/** @param trustCertStore Almac&eacute;n con los certificados de confianza para el servidor; con
		 * <code>null</code> se usan los del sistema. */
		public Builder setTrustCertStore(final KeyStore trustCertStore) {
			this.trustCertStore = trustCertStore;
			return this;
		}

		public OkHTTPClient build() throws GeneralSecurityException {
			final OkHttpClient.Builder builder = new OkHttpClient.Builder();
			// Without a socket factory the client keeps OkHttp's default TLS setup, and any trust
			// store set on the Builder is ignored.
			if (this.sslSocketFactory != null) {
				final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// With a null store, the default TrustManagerFactory uses the system's trusted
				// certificates.
				tmf.init(this.trustCertStore);
				// The cast takes the first manager of the default factory to be an
				// X509TrustManager; OkHttp needs a trust manager that matches the factory.
				builder.sslSocketFactory(this.sslSocketFactory, (X509TrustManager) tmf.getTrustManagers()[0]);
			}
			return new OkHTTPClient(builder.build());
		}
	}

	/** Solicitud: direcci&oacute;n, m&eacute;todo (POST por defecto), par&aacute;metros de formulario y cabeceras. */
	public static final class RequestBuilder {

		private final String url;
		/**
		 * Stays POST unless setMethod changes it.
		 */
		private String method = "POST"; //$NON-NLS-1$
		private Map<String, String> params = null;
		private Map<String, String> requestProperties = null;

		public RequestBuilder(final String url) {
			this.url = url;
		}

		public RequestBuilder setParams(final Map<String, String> params) {
			this.params = params;
			return this;
		}

		public RequestBuilder setRequestProperties(final Map<String, String> requestProperties) {
			this.requestProperties = requestProperties;
			return this;
		}

		public RequestBuilder setMethod(final String method) {
			this.method = method;
			return this;
		}

		/** Los par&aacute;metros van en el cuerpo como formulario o, si el m&eacute;todo no lleva cuerpo, en la URL. */
		Request build() {
			// GET and HEAD take no body in OkHttp. Every other method gets a form body here, which
			// is empty when there are no parameters, because methods such as POST must carry one.
			final boolean hasBody = !"GET".equals(this.method) && !"HEAD".equals(this.method); //$NON-NLS-1$ //$NON-NLS-2$
			final FormBody.Builder form = new FormBody.Builder();
			// HttpUrl.get throws IllegalArgumentException for a URL it cannot parse, so a bad URL
			// fails when the request is sent.
			final HttpUrl.Builder target = HttpUrl.get(this.url).newBuilder();
			if (this.params != null) {
				for (final Map.Entry<String, String> param : this.params.entrySet()) {
					if (hasBody) {
						form.add(param.getKey(), param.getValue());
					} else {
						target.addQueryParameter(param.getKey(), param.getValue());
					}
				}
			}
			final Request.Builder builder = new Request.Builder().url(target.build()).method(this.method, hasBody ? form.build() : null);
			if (this.requestProperties != null) {
				for (final Map.Entry<String, String> property : this.requestProperties.entrySet()) {
					// header() replaces any earlier value with the same name, so each map key
					// yields exactly one header.
					builder.header(property.getKey(), property.getValue());
				}
			}
			return builder.build();
		}
	}
}
