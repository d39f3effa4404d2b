package es.gob.ralmetro.card;

import java.security.cert.X509Certificate;

import card.PrivateKeyReference;

/** Interfaz to connect with a cryptographic card. */
public interface CryptoCard {

	/** Launches a signing operation over a specified data and with a
	 * specified PrivateKeyReference.
	 * @param data Data of signing.
	 * @param keyRef PrivateKeyReference to use for signing.
	 * @return Signed data.
	 * @throws CryptoCardException If there is an error generating the signature */
	byte[] sign(byte[] data, PrivateKeyReference keyRef) throws CryptoCardException;

	/** Gets the card certificates.
	 * @return Card certificates.
	 * @throws CryptoCardException If there is an error in the process */
	X509Certificate[] getCertificates() throws CryptoCardException;

	/** Gets the certificate at a specified <i>alias</i>.
	 * @param alias <i>Alias</i> to read.
	 * @return Certificate at the specified <i>alias</i>.
	 * @throws CryptoCardException If there is an error in the process */
	X509Certificate getCertificate(String alias) throws CryptoCardException;

	/** Obtiene una referencia a la clave privada en la tarjeta a partir del
	 * <i>alias</i> proporcionado.
	 * @param alias <i>Alias</i> del cual obtener la clave privada.
	 * @return Referencia al identificador de la clave privada en la tarjeta
	 * @throws CryptoCardException Si no se puede obtener una referencia a la clave privada. */
	PrivateKeyReference getPrivateKey(String alias) throws CryptoCardException;

	/** Gets the list of aliases in the card.
	 * @return List of card aliases
	 * @throws CryptoCardException If there is an error in the process */
	String[] getAliases() throws CryptoCardException;
}
