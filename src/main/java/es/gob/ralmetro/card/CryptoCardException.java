/*
 * Checked error of card operations; DnieCard.sign wraps failures in it and CardSignature turns it
 * into SignatureException.
 */
package es.gob.ralmetro.card;

/** Error de una operaci&oacute;n con la tarjeta criptogr&aacute;fica. */
public final class CryptoCardException extends Exception {

    private static final long serialVersionUID = 1L;

    public CryptoCardException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
