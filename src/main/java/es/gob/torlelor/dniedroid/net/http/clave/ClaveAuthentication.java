package es.gob.torlelor.dniedroid.net.http.clave;

import android.content.Context;

import es.gob.torlelor.dniedroid.net.http.HTTPBase;
import es.gob.torlelor.dniedroid.net.http.java.HTTPClient;
import es.gob.torlelor.dniedroid.net.http.okhttp.OkHTTPClient;
import es.gob.torlelor.dniedroid.net.tool.HTMLParser;
import es.gob.torlelor.dniedroid.net.tool.ToolBox;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Esta clase permite conectarse al servicio de autenticaci&oacute;n de CLAVE.
 */
public class ClaveAuthentication {

	/** Prefijo de los mensajes de las excepciones lanzadas al buscar los formularios. */
	public static final String KNOWN_SEARCH_EXCEPTION = ClaveAuthentication.class.getName().concat(".Exception"); //$NON-NLS-1$

	/** Cadena Cabecera que define el Referer normal por defecto. */
	public static String CLAVE_HEADER_REFERER = "https://pasarela.clave.gob.es/ "; //$NON-NLS-1$ 

	/** Direcci&oacute;n base de las acciones de los formularios, obtenida de la primera acci&oacute;n encontrada. */
	private String baseUrl = null;

	/** Propiedades personalizadas (cabeceras) para el cliente de red. */
	private Map<String, String> requestProperties = null;

	/** Socket Factory a usar cuando se establece la petici&oacute;n al servicio con {@literal HTTPClient}. */
	private SSLSocketFactory sslSocketFactory = null;

	/** Cliente HTTP de conexi&oacute;n.
	 * Si se indica un cliente que no es de tipo {@literal HTTPClient}, se usa como
	 * {@literal OkHTTPClient} en todas las peticiones; en otro caso se crea un
	 * {@literal HTTPClient} por cada petici&oacute;n. */
	private HTTPBase httpClient = null;


	/**
	 * Not final: after each successful step it is replaced by the previous response body, decoded
	 * as UTF-8, and that text is what HTMLParser receives in the next step.
	 */
	private String startUrl;
	private final String attributeName;
	private final String attributeValue;
	private final Context context;

	/**
	 * Instances are created only through Builder.
	 */
	private ClaveAuthentication(
			final String startUrl,
			final String attributeName,
			final String attributeValue,
			final Context context) {
		super();

		this.startUrl = startUrl;
		this.attributeName = attributeName;
		this.attributeValue = attributeValue;
		this.context = context;
	}


	/**
	 * Inicia el flujo de autenticaci&oacute;n para el acceso a la sede electr&oacute;nica.
	 * <p>La respuesta dada puede ser de error durante la solicitud.</p>
	 * @return C&oacute;digo de respuesta y respuesta del servicio.
	 * @throws Exception Cuando no se encuentra el formulario esperado o se produce un error
	 * al realizar la conexi&oacute;n. */
	public ClaveBean doClave() throws Exception {

		// The branch is chosen once, from the starting value. In this branch a step whose form is
		// not found is skipped; the other branch throws instead.
		if (this.startUrl.contains("https://pasarela.clave.gob.es/Proxy2/ServiceProvider")) { //$NON-NLS-1$

			ToolBox.notNull(this.startUrl, this.attributeName, this.attributeValue, this.context);

			final ArrayList<FormSelector> selectors =  new ArrayList<>();
			// Each entry is one step. The three identical redirectForm entries allow up to three
			// consecutive redirect pages. "own:action" reads the action attribute of the matched
			// form itself.
			selectors.add(new FormSelector(this.attributeName,this.attributeValue ,"own:action")); //$NON-NLS-1$
			selectors.add(new FormSelector("name", "idpRedirect", "own:action")); //$NON-NLS-1$ //$NON-NLS-2$
			selectors.add(new FormSelector("name", "redirectForm", "own:action")); //$NON-NLS-1$ //$NON-NLS-2$
			selectors.add(new FormSelector("name", "redirectForm", "own:action")); //$NON-NLS-1$ //$NON-NLS-2$
			selectors.add(new FormSelector("name", "redirectForm", "own:action")); //$NON-NLS-1$ //$NON-NLS-2$

			int httpResponse = HttpURLConnection.HTTP_OK;
			byte[] responseContent = null;

			// Each step parses the current page, picks a form, posts its named inputs and, on 200,
			// uses the response body as the next page.
			for (final FormSelector selector : selectors) {
				final Map<String, String> params = new HashMap<>();

				// Nos quedamos con el formulario de la respuesta...
				final Document document = (Document) new HTMLParser(this.startUrl, context).getDocument();
				final Elements forms = document.getElementsByTag("form"); //$NON-NLS-1$
				// A page with no form at all aborts the whole flow, even in this tolerant branch.
				// The message prefix lets callers recognise these search failures.
				if (forms == null || forms.size() == 0) {
					throw new Exception(KNOWN_SEARCH_EXCEPTION + " : Element 'form' search result not expected"); //$NON-NLS-1$
				}
				Element form = null;
				for (final Element candidate : forms) {
					// jsoup returns "" for a missing attribute, so a form without it never
					// matches. Matching ignores case, and the first matching form wins.
					if (candidate.attr(selector.attributeName).equalsIgnoreCase(selector.attributeValue)) {
						form = candidate;
						break;
					}
				}

				// Buscamos la cadena del action
				String urlAction = null;
				// No request is made for this step. startUrl is unchanged, so the next selector
				// searches the same page.
				if (form == null) {
					// No se encontro el formulario para el elemento indicado, saltamos al siguiente
					continue;
				}
				else {
					// Tenemos el elemento, leemos su acción para el envio
					final String[] actionStack = selector.selector.split(":"); //$NON-NLS-1$
					// Selector format: "own:attr" reads attr from the form; "name:value:attr"
					// reads attr from the first document element with name=value. For example,
					// "id:redirectTo:value" reads the value of the element whose id is redirectTo.
					if (actionStack[0].equalsIgnoreCase("own")) { //$NON-NLS-1$
						urlAction = form.attr(actionStack[1]);
					} else {
						urlAction = document.getElementsByAttributeValue(actionStack[0], actionStack[1]).attr(actionStack[2]);
					}

					if (!urlAction.startsWith("http")) { //$NON-NLS-1$
						// Sin direccion base aun, la accion relativa se resuelve contra el servicio Proxy2 de la pasarela
						urlAction = baseUrl != null ? baseUrl + urlAction : new URL(new URL("https://pasarela.clave.gob.es/Proxy2/ServiceProvider"), urlAction).toString(); //$NON-NLS-1$
					}

					// Cargamos los parametros
					final Elements elements = form.getElementsByTag("input");//$NON-NLS-1$
					if (!elements.isEmpty()) {
						for (final Element element : elements) {
							final String paramName = element.attr("name");//$NON-NLS-1$
							if (paramName != null && !paramName.isEmpty()) {
								// Empty inputs in the idpRedirect form are sent as "AFIRMA". This
								// also applies when the caller's own attributeValue is
								// "idpRedirect".
								if (selector.attributeValue.equalsIgnoreCase("idpRedirect") && element.val().isEmpty()) { //$NON-NLS-1$
									element.val("AFIRMA"); //$NON-NLS-1$
								}

								// With repeated input names, the last value is the one sent.
								params.put(paramName, element.val());
							}
						}
					}
				}

				if (urlAction == null) {
					// No se encontro la accion en el formulario para el elemento indicado, saltamos al siguiente
					continue;
				}

				// Configuramos las cabeceras
				if (baseUrl == null) {
					baseUrl = urlAction.substring(0, urlAction.lastIndexOf('/') + 1);
				}

				Map<String, String> rp;
				// Custom headers replace the defaults entirely, so no Referer is added to them.
				if (this.requestProperties == null) {
					rp = new HashMap<>();
					rp.put("Referer", CLAVE_HEADER_REFERER); //$NON-NLS-1$
				} else {
					rp = this.requestProperties; // Usamos cabeceras personalizadas
				}

				// Realizamos la peticion
				HTTPBase clientInstance;
				// Any client that is not an HTTPClient is cast to OkHTTPClient, and another
				// HTTPBase type fails with ClassCastException. That one instance is reused, and
				// its request is replaced each step.
				if (this.httpClient != null && !(this.httpClient instanceof HTTPClient)) {
					clientInstance = (OkHTTPClient) this.httpClient;
					((OkHTTPClient)clientInstance).setRequest(new OkHTTPClient.RequestBuilder(urlAction).setParams(params).setRequestProperties(rp));
				} else {
					// A new HTTPClient is built per step. The socket factory may be null if none
					// was configured.
					clientInstance = new HTTPClient(urlAction, params);
					((HTTPClient)clientInstance).setSSLSocketFactory(this.sslSocketFactory);
					((HTTPClient)clientInstance).setRequestProperties(rp);
				}

				// Procesamos
				responseContent = clientInstance.getByteArrayResponse();
				// Must follow getByteArrayResponse, because getLastResponse throws on an
				// HTTPClient until a response has been read.
				httpResponse = clientInstance.getLastResponse();
				// A non-200 response ends the flow, and that code and body are returned.
				if (httpResponse != HttpURLConnection.HTTP_OK) {
					// Si la respuesta no es correcta, salimos del bucle
					break;
				}

				this.startUrl = new String(responseContent, StandardCharsets.UTF_8);
			}

			// Ningun formulario encontrado: no se hizo ninguna peticion
			if (responseContent == null) {
				throw new Exception(KNOWN_SEARCH_EXCEPTION + " : Can not build request. Form element not found."); //$NON-NLS-1$
			}
			return new ClaveBean(httpResponse, responseContent);
		}
		else {
			ToolBox.notNull(this.startUrl, this.attributeName, this.attributeValue, this.context);

			final ArrayList<FormSelector> selectors =  new ArrayList<>();
			// Steps: the caller's form, then nationalRedirect, AuthenticateCitizen,
			// prepareResponseAfirma, and finally redirectForm, whose target is the value of the
			// element with id redirectTo.
			selectors.add(new FormSelector(this.attributeName, this.attributeValue, "own:action")); //$NON-NLS-1$
			selectors.add(new FormSelector("name", "nationalRedirect", "own:action")); //$NON-NLS-1$ //$NON-NLS-2$
			selectors.add(new FormSelector("id", "AuthenticateCitizen", "own:action")); //$NON-NLS-1$ //$NON-NLS-2$
			selectors.add(new FormSelector("id", "prepareResponseAfirma", "own:action")); //$NON-NLS-1$ //$NON-NLS-2$
			selectors.add(new FormSelector("name", "redirectForm", "id:redirectTo:value")); //$NON-NLS-1$ //$NON-NLS-2$

			int httpResponse = HttpURLConnection.HTTP_OK;
			byte[] responseContent = null;

			// The first request uses CLAVE_HEADER_REFERER; each later one uses the scheme and host
			// of the previous action.
			String referer = null;
			for (final FormSelector selector : selectors) {
				final Map<String, String> params = new HashMap<>();

				// Nos quedamos con el formulario de la respuesta...
				final Document document = (Document) new HTMLParser(this.startUrl, context).getDocument();
				final Elements forms = document.getElementsByTag("form"); //$NON-NLS-1$
				if (forms == null || forms.size() == 0) {
					throw new Exception(KNOWN_SEARCH_EXCEPTION + " : Element 'form' search result not expected"); //$NON-NLS-1$
				}
				Element form = null;
				for (final Element candidate : forms) {
					if (candidate.attr(selector.attributeName).equalsIgnoreCase(selector.attributeValue)) {
						form = candidate;
						break;
					}
					// Un formulario con respuesta SAML lleva directamente a la redireccion final
					if (!candidate.getElementsByAttributeValue("name", "SAMLResponse").isEmpty()) { //$NON-NLS-1$ //$NON-NLS-2$
						// Rewrites this step into the final redirect, so the check before the end
						// of the loop stops after this request.
						selector.selector = "id:redirectTo:value"; //$NON-NLS-1$
						form = candidate;
						break;
					}
				}

				// Buscamos la cadena del action
				String urlAction = null;
				// In this branch every step is mandatory.
				if (form == null) {
					// Sin el formulario no se puede construir la peticion
					throw new Exception(KNOWN_SEARCH_EXCEPTION + " : Can not build request. Form element not found."); //$NON-NLS-1$
				}
				else {
					// Tenemos el elemento, leemos su accion para el envio
					final String[] actionStack = selector.selector.split(":"); //$NON-NLS-1$
					if (actionStack[0].equalsIgnoreCase("own")) { //$NON-NLS-1$
						urlAction = form.attr(actionStack[1]);
					} else {
						urlAction = document.getElementsByAttributeValue(actionStack[0], actionStack[1]).attr(actionStack[2]);
					}

					if (urlAction.startsWith("/")) { //$NON-NLS-1$
						urlAction = "https://pasarela.clave.gob.es".concat(urlAction); //$NON-NLS-1$
					}

					// cargo los parametros
					final Elements elements = form.getElementsByTag("input"); //$NON-NLS-1$
					if (!elements.isEmpty()) {
						for (final Element element : elements) {
							final String paramName = element.attr("name"); //$NON-NLS-1$
							if (paramName != null && !paramName.isEmpty()) {
								params.put(paramName, element.val());
							}
						}
					}
				}

				// Configuramos las cabeceras
				Map<String, String> rp;
				// Custom headers also suppress the per-step Referer.
				if (this.requestProperties == null) {
					if (referer != null) {
						rp = new HashMap<>();
						rp.put("Referer", referer); //$NON-NLS-1$
					} else {
						rp = new HashMap<>();
						rp.put("Referer", CLAVE_HEADER_REFERER); //$NON-NLS-1$
					}
				} else {
					// Usamos cabeceras personalizadas
					rp = this.requestProperties;
				}

				// Realizamos la peticion
				HTTPBase clientInstance;
				if (this.httpClient != null && !(this.httpClient instanceof HTTPClient)) {
					clientInstance = (OkHTTPClient) this.httpClient;
					((OkHTTPClient)clientInstance).setRequest(new OkHTTPClient.RequestBuilder(urlAction).setParams(params).setRequestProperties(rp));
				} else {
					clientInstance = new HTTPClient(urlAction, params);
					((HTTPClient)clientInstance).setSSLSocketFactory(this.sslSocketFactory);
					((HTTPClient)clientInstance).setRequestProperties(rp);
				}

				// Procesamos
				responseContent = clientInstance.getByteArrayResponse();
				httpResponse = clientInstance.getLastResponse();
				// The final redirect's body is returned without being parsed.
				if (httpResponse != HttpURLConnection.HTTP_OK || selector.selector.equalsIgnoreCase("id:redirectTo:value")) { //$NON-NLS-1$
					// Si la respuesta no es correcta o ya se hizo la redireccion final, salimos del bucle
					break;
				}

				this.startUrl = new String(responseContent, StandardCharsets.UTF_8);				
				final URL siteUrl = new URL(urlAction);
				referer = String.format("%s://%s/", siteUrl.getProtocol(), siteUrl.getHost());  //$NON-NLS-1$
			}

			return new ClaveBean(httpResponse, responseContent);
		}
	}

	/** Bean de respuesta a la solicitud. */
	public static class ClaveBean {

		/** C&oacute;digo de la respuesta de la petici&oacute;n al servicio. */
		private final int responseCode;

		/** Respuesta del servicio a la petici&oacute;n realizada. */
		private final byte[] response;

		/** Constructor de objeto. Se copia la respuesta para que sea inmutable.
		 * @param code C&oacute;digo de la respuesta dada por el servicio.
		 * @param resp Respuesta del servicio. */
		private ClaveBean(final int code, final byte[] resp) {
			this.responseCode = code;
			// resp must not be null.
			this.response = new byte[resp.length];
			System.arraycopy(resp, 0, this.response, 0, resp.length);
		}

		/** Obtiene la respuesta dada por el Servicio.
		 * @return Respuesta del servicio. */
		public byte[] getResponse() {
			return this.response;
		}

		/** Obtiene la respuesta dada por el Servicio.
		 *
		 * @param cs Juego de caracteres de la respuesta.
		 * @return Respuesta del servicio. */
		public String getStringResponse(final Charset cs) {
			return new String(this.response, cs);
		}

		/** Obtiene la respuesta dada por el Servicio. Usa la codificaci&oacute;n
		 * UTF-8 por defecto para procesar la respuesta.
		 * @return Respuesta del servicio. */
		public String getStringResponse() {
			return getStringResponse(StandardCharsets.UTF_8);
		}

		/** Obtiene el c&oacute;digo de la respuesta del servicio (200, 201, ...).
		 * @return C&oacute;digo de respuesta del servicio. */
		public int getResponseCode() {
			return this.responseCode;
		}
	}

	/** Clase para almacenar los datos de un formulario para el env&iacute;o en un paso siguiente
	 * del flujo de conexi&oacute;n a Cl@ve. */
	static final class FormSelector {
		/**
		 * Fields are not final because doClave may rewrite selector when it finds a SAMLResponse
		 * form.
		 */
		String attributeName;
		String attributeValue;
		String selector;

		FormSelector(final String attributeName, final String attributeValue, final String selector) {
			this.attributeName = attributeName;
			this.attributeValue = attributeValue;
			this.selector = selector;
		}
	}

	/** Configura la clase y obtiene un objeto para la llamada de envío de datos al servicio de
	 * autenticaci&oacute;n de Cl@ve.
	 * @see ClaveAuthentication.Builder#setHttpClient(HTTPBase) */
	public static final class Builder {

		/**
		 * The builder holds a single instance, so setters called after build still change the
		 * object already returned.
		 */
		private final ClaveAuthentication authentication;

		/**
		 * Monta un objeto de la clase con los par&aacute;metros necesarios para la llamada.
		 * Debe usarse el m&eacute;todo {@link ClaveAuthentication.Builder#build()} para
		 * obtener la instancia lista para su uso.
		 * @param startUrl Direcci&oacute;n inical de acceso al flujo de autenticaci&oacute;n.
		 * @param attributeName Nombre del atributo que se usa para la selecci&oacute;n del objeto.
		 * @param attributeValue Valor del atributo usado para seleccionar el objeto.
		 * @param context Contexto Android.
		 */
		public Builder(
				final String startUrl,
				final String attributeName,
				final String attributeValue,
				final Context context) {
			this.authentication = new ClaveAuthentication(startUrl, attributeName, attributeValue, context);
		}

		/**
		 * Define el juego de cabeceras HTTP para la conexi&oacute;n con el servicio.
		 * @param requestProperties Conjunto de propiedades personalizadas para el cliente de red.
		 * @return El mismo constructor para seguir a&ntilde;adiendo par&aacute;metros de configuraci&oacute;n.  */
		public Builder setRequestProperties(final Map<String, String> requestProperties) {
			// The map is used as given on every step, replacing the default Referer.
			this.authentication.requestProperties = requestProperties;
			return this;
		}

		/**
		 * Define el mecanismo de verificaci&oacute;n del SSL con que se validar&aacute;
		 * el acceso al servicio.
		 * @param sslSocketFactory Factor&iacute;a de sockets SSL para las conexiones.
		 * @return El mismo constructor para seguir a&ntilde;adiendo par&aacute;metros de configuraci&oacute;n.  */
		public Builder setSSLSocketFactory(final SSLSocketFactory sslSocketFactory) {
			// Used only when a new HTTPClient is created per step; ignored when an OkHTTPClient is
			// set.
			this.authentication.sslSocketFactory = sslSocketFactory;
			return this;
		}

		/**
		 * Define el cliente que ser&aacute; utilizado para la conexi&oacute;n.
		 * Si no es de tipo {@literal HTTPClient} se usa como {@literal OkHTTPClient} en todas
		 * las peticiones; en otro caso se crea un {@literal HTTPClient} por petici&oacute;n.
		 * @param client Clase con el cliente de la conexi&oacute;n. 
		 * @return El mismo constructor para seguir a&ntilde;adiendo par&aacute;metros de configuraci&oacute;n.  */
		public Builder setHttpClient(final HTTPBase client) {
			// Anything other than an HTTPClient must be an OkHTTPClient; it is reused for all
			// steps.
			this.authentication.httpClient = client;
			return this;
		}

		/**
		 * Obtiene el objeto de realizaci&oacute;n de la llamada.
		 * @return Instancia lista para su uso.
		 */
		public ClaveAuthentication build() {
			return this.authentication;
		}
	}
}
