/*
 * Builds a TLS socket factory whose client authentication always presents one key entry of a given
 * store. getInstance takes the first key entry, in the store's alias order, that has an X.509
 * certificate the policy accepts. It reads that entry's private key and chain once and wraps them
 * in a fixed X509KeyManager. The TLS context then joins this manager with trust managers from the
 * trust store and with the given JSSE provider.
 */
package es.gob.torlelor.dniedroid.net.ssl;

import android.app.Activity;

import es.gob.torlelor.dniedroid.net.http.HTTPBase;
import es.gob.torlelor.dniedroid.policy.KeyManagerPolicy;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

/** Factor&iacute;a de sockets TLS que autentica al cliente con una clave del almac&eacute;n (la de la tarjeta). */
public final class DNIeSSLSocketFactory {

	private DNIeSSLSocketFactory() {
	}

	/**
	 * @param keyStore Almac&eacute;n con la clave y la cadena del cliente (DNIeKS).
	 * @param trustStore Certificados de confianza para el servidor.
	 * @param policy Pol&iacute;tica que elige la entrada del cliente: la primera que acepta.
	 * @param protocol Protocolo TLS (p.e. "TLSv1.2").
	 * @param jsseProvider Proveedor JSSE del contexto TLS.
	 * @param activity Actividad de la llamada.
	 * @return Factor&iacute;a de sockets.
	 * @throws KeyStoreException Si ninguna entrada con clave cumple la pol&iacute;tica. */
	public static SSLSocketFactory getInstance(final KeyStore keyStore, final KeyStore trustStore, final KeyManagerPolicy policy,
			final String protocol, final Provider jsseProvider, final Activity activity) throws GeneralSecurityException {
		String alias = null;
		// Aliases are tried in the order the store lists them, and the first match wins; an empty
		// store, or no match, ends in the KeyStoreException below.
		for (final String candidate : Collections.list(keyStore.aliases())) {
			final Certificate cert = keyStore.getCertificate(candidate);
			if (keyStore.isKeyEntry(candidate) && cert instanceof X509Certificate && policy.doFilter((X509Certificate) cert, candidate)) {
				alias = candidate;
				break;
			}
		}
		if (alias == null) {
			throw new KeyStoreException("No key entry fits the policy"); //$NON-NLS-1$
		}
		// A final copy, so that the anonymous key manager can capture it.
		final String clientAlias = alias;
		// Reads the key with a null password.
		final PrivateKey key = (PrivateKey) keyStore.getKey(alias, null);
		final Certificate[] chain = keyStore.getCertificateChain(alias);
		// Copying into an X509Certificate array throws ArrayStoreException if the chain holds any
		// other kind of certificate.
		final X509Certificate[] certChain = Arrays.copyOf(chain, chain.length, X509Certificate[].class);

		final X509KeyManager keyManager = new X509KeyManager() {
			@Override
			public String chooseClientAlias(final String[] keyType, final Principal[] issuers, final Socket socket) {
				// Ignores the key types and issuers the server asks for: the chosen entry is
				// always offered.
				return clientAlias;
			}

			@Override
			public String[] getClientAliases(final String keyType, final Principal[] issuers) {
				return new String[] { clientAlias };
			}

			@Override
			public X509Certificate[] getCertificateChain(final String a) {
				// Any other alias gives null, so the TLS engine finds only one usable identity.
				return clientAlias.equals(a) ? certChain : null;
			}

			@Override
			public PrivateKey getPrivateKey(final String a) {
				return clientAlias.equals(a) ? key : null;
			}

			@Override
			public String chooseServerAlias(final String keyType, final Principal[] issuers, final Socket socket) {
				// Client side only: there is no server identity to offer.
				return null;
			}

			@Override
			public String[] getServerAliases(final String keyType, final Principal[] issuers) {
				return null;
			}
		};

		// The card signs only with RSA PKCS#1 v1.5, so the client offers only those schemes.
		HTTPBase.SetTlsClientCompatibleAlgorithm();

		final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null trust store makes the default factory use the system's trusted certificates.
		tmf.init(trustStore);
		final SSLContext context = SSLContext.getInstance(protocol, jsseProvider);
		// The key manager array holds just this manager, so no other identity can be picked during
		// the handshake.
		context.init(new KeyManager[] { keyManager }, tmf.getTrustManagers(), new SecureRandom());
		return context.getSocketFactory();
	}
}
