/*
 * Keeps an HTML string and parses it with jsoup each time getDocument is called; the Android
 * context is accepted but not stored.
 */
package es.gob.torlelor.dniedroid.net.tool;

import android.content.Context;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/** Analizador del HTML de una p&aacute;gina (jsoup). */
public class HTMLParser {

	private final String html;

	/**
	 * @param html Texto HTML de la p&aacute;gina.
	 * @param context Contexto Android de la llamada; el an&aacute;lisis no lo necesita. */
	public HTMLParser(final String html, final Context context) {
		this.html = html;
	}

	/** @return Documento de la p&aacute;gina (un {@link org.jsoup.nodes.Document}). */
	public Element getDocument() {
		// Each call parses again and returns a new document, so changes made to one document do
		// not show in the next.
		return Jsoup.parse(this.html);
	}
}
