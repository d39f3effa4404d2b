/*
 * Represents an RSA private key that never leaves a card. It keeps the card reference, used to
 * sign, and the modulus taken from the matching public key, and it hands out no key bytes.
 */
package keys;

import card.PrivateKeyReference;

import es.gob.ralmetro.card.CryptoCardException;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPublicKey;

/** RSA private key that stays on the card: the card computes its signatures. */
public final class DnieKeys implements PrivateKey, RSAKey {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so it is not serialized: a deserialized key has a null reference and cannot sign.
     */
    private final transient PrivateKeyReference reference;
    private final BigInteger modulus;

    private DnieKeys(final PrivateKeyReference reference, final BigInteger modulus) {
        this.reference = reference;
        this.modulus = modulus;
    }

    /** The card key of the reference, whose modulus is that of the certificate's public key. */
    public static PrivateKey getInstance(final PrivateKeyReference reference, final PublicKey publicKey) {
        // The cast throws ClassCastException when the public key is not RSA.
        return new DnieKeys(reference, ((RSAPublicKey) publicKey).getModulus());
    }

    /** Has the card sign a DigestInfo (PKCS#1 v1.5). */
    public byte[] sign(final byte[] digestInfo) throws CryptoCardException {
        // The caller must pass a DigestInfo that is already built; no hashing is done here before
        // the card signs.
        return this.reference.getCard().sign(digestInfo, this.reference);
    }

    @Override
    public BigInteger getModulus() {
        return this.modulus;
    }

    @Override
    public String getAlgorithm() {
        return "RSA";
    }

    @Override
    public String getFormat() {
        // Java's Key contract uses a null format and a null encoding for keys that have no encoded
        // form, as here.
        return null;
    }

    @Override
    public byte[] getEncoded() {
        return null;
    }
}
