/*
 * Registers a JCA provider that offers the DNIeKS key store and RSA PKCS#1 signatures whose
 * private-key step runs on the card. Each signature name gets a service that builds a
 * CardSignature with its digest name and OID. That object buffers the data, hashes it and wraps it
 * in a DigestInfo when signing, then hands it to the card key. When it is set up to verify, it
 * passes everything to an ordinary Signature of the same name instead.
 */
package es.gob.ralmetro.jse.provider;

import card.DnieCard;
import es.gob.ralmetro.card.CryptoCardException;
import keys.DnieKeys;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

/** Proveedor JCA del DNIe: el <code>KeyStore</code> DNIeKS y las firmas hechas por la tarjeta. */
public final class DnieProvider extends Provider {

    private static final long serialVersionUID = 1L;

    /** 0 asks for the type to be detected from the card; then the types of card. */
    public static final List<String> KEYSTORE_TYPE_AVAILABLE = Collections.unmodifiableList(
            Arrays.asList("AUTO", "DNIE", "TCFNMT", "TIF"));

    /** The DNIE card loaded last. */
    public static DnieCard dnieCard = null;

    /** The fixed aliases of a DNIE card. */
    public static final ArrayList<String> dnieAliases = new ArrayList<>(
            Arrays.asList("CertAutenticacion", "CertFirmaDigital"));

    /** Signature name, digest name and digest OID of each signature the card makes. */
    private static final String[][] SIGNATURES = {
            { "NONEwithRSA", null, null },
            { "SHA1withRSA", "SHA-1", "1.3.14.3.2.26" },
            { "SHA256withRSA", "SHA-256", "2.16.840.1.101.3.4.2.1" },
            { "SHA384withRSA", "SHA-384", "2.16.840.1.101.3.4.2.2" },
            { "SHA512withRSA", "SHA-512", "2.16.840.1.101.3.4.2.3" } };

    /**
     * Only stored through setCipherState.
     */
    private boolean cipherState = true;

    public DnieProvider() {
        super("DNIeJCAProvider", 1.0, "DNIe KeyStore DNIeKS and signatures made by the card");
        // The JCA builds the key store from this class name when KeyStore.getInstance("DNIeKS") is
        // called.
        put("KeyStore.DNIeKS", DnieKeyStoreSpi.class.getName());
        // Only card keys: the JCA then picks this provider for them and others for the rest.
        final Map<String, String> cardKeys = Collections.singletonMap("SupportedKeyClasses", DnieKeys.class.getName());
        // One service per row of SIGNATURES, each one limited to card keys by cardKeys.
        for (final String[] signature : SIGNATURES) {
            // newInstance is overridden because CardSignature is private and has no no-argument
            // constructor, so it cannot be built by reflection.
            putService(new Service(this, "Signature", signature[0], CardSignature.class.getName(), null, cardKeys) {
                @Override
                public Object newInstance(final Object constructorParameter) {
                    // The row captured by this service supplies the signature name, the digest
                    // name and the OID.
                    return new CardSignature(signature[0], signature[1], signature[2]);
                }
            });
        }
    }

    /** This card protocol has no ciphered channel: the state is only kept. */
    public void setCipherState(final boolean cipherState) {
        this.cipherState = cipherState;
    }

    /**
     * PKCS#1 v1.5 signature computed by the card on the DigestInfo of the data (NONEwithRSA: the
     * data is the DigestInfo). Verifying, as TLS does after signing, needs no card: it is done in
     * software with the public key.
     */
    private static final class CardSignature extends SignatureSpi {

        private final String algorithm;
        private final String digest;
        private final String digestOid;
        /**
         * Collects every byte passed in sign mode, because the digest can only be computed in
         * engineSign.
         */
        private final ByteArrayOutputStream data = new ByteArrayOutputStream();
        private DnieKeys key = null;
        /**
         * Non-null means verify mode: the update methods then pass their data to it instead of the
         * buffer.
         */
        private Signature verifier = null;

        CardSignature(final String algorithm, final String digest, final String digestOid) {
            this.algorithm = algorithm;
            this.digest = digest;
            this.digestOid = digestOid;
        }

        @Override
        protected void engineInitSign(final PrivateKey privateKey) throws InvalidKeyException {
            if (!(privateKey instanceof DnieKeys)) {
                throw new InvalidKeyException("Only keys of the card are supported");
            }
            this.key = (DnieKeys) privateKey;
            // Clearing the verifier brings an object that last verified back to sign mode.
            this.verifier = null;
            // Drops data left over from an earlier use, so each signature covers only what follows
            // this init.
            this.data.reset();
        }

        @Override
        protected void engineInitVerify(final PublicKey publicKey) throws InvalidKeyException {
            try {
                // A separate Signature of the same name does the checking in software, with the
                // public key given here.
                this.verifier = Signature.getInstance(this.algorithm);
            } catch (final NoSuchAlgorithmException e) {
                throw new InvalidKeyException(e);
            }
            this.verifier.initVerify(publicKey);
        }

        @Override
        protected void engineUpdate(final byte b) throws SignatureException {
            if (this.verifier != null) {
                this.verifier.update(b);
            } else {
                this.data.write(b);
            }
        }

        @Override
        protected void engineUpdate(final byte[] b, final int off, final int len) throws SignatureException {
            if (this.verifier != null) {
                this.verifier.update(b, off, len);
            } else {
                this.data.write(b, off, len);
            }
        }

        @Override
        protected byte[] engineSign() throws SignatureException {
            // The buffer is emptied before the card is used, so the next signature starts empty
            // even if this one fails.
            byte[] toSign = this.data.toByteArray();
            this.data.reset();
            try {
                // NONEwithRSA has no digest, so its data goes to the card unchanged.
                if (this.digest != null) {
                    // For SHA-256 the 32-byte hash is wrapped with its OID and a null parameter
                    // into a 51-byte DER DigestInfo.
                    toSign = new DigestInfo(new AlgorithmIdentifier(new ASN1ObjectIdentifier(this.digestOid), DERNull.INSTANCE),
                            MessageDigest.getInstance(this.digest).digest(toSign)).getEncoded(ASN1Encoding.DER);
                }
                // The key passes the DigestInfo to its card, which applies the private key.
                return this.key.sign(toSign);
            } catch (final NoSuchAlgorithmException | IOException | CryptoCardException e) {
                throw new SignatureException(e.getMessage(), e);
            }
        }

        @Override
        protected boolean engineVerify(final byte[] sigBytes) throws SignatureException {
            return this.verifier.verify(sigBytes);
        }

        @Override
        @Deprecated
        protected void engineSetParameter(final String param, final Object value) {
            // The card signature takes no parameters, so any attempt to set or read one fails.
            throw new InvalidParameterException("No parameters");
        }

        @Override
        @Deprecated
        protected Object engineGetParameter(final String param) {
            throw new InvalidParameterException("No parameters");
        }
    }
}
