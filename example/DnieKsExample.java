/*
 * Runs the whole path once: it readies a card and a PC/SC layer, ranks DnieProvider first, and
 * loads the DNIeKS key store with two CANs. It then prints what the load found, signs a short text
 * with the authentication key and checks the result against that key's certificate. The card and
 * reader setup comes before the load, because loading is what talks to the card.
 */
import es.gob.ralmetro.jse.provider.DnieLoadParameter;
import es.gob.ralmetro.jse.provider.DnieProvider;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;

import softcard.SoftCard;
import softcard.SoftPcsc;

/** Loads DNIeKS from the stand-in card over PC/SC and signs with the card's authentication key. */
public final class DnieKsExample {

    public static void main(final String[] args) throws Exception {
        SoftCard.insert(SoftCard.Type.DNIE);
        SoftPcsc.install();
        // Position 1 puts this provider ahead of the installed ones, so it is asked first for
        // DNIeKS and for signatures.
        Security.insertProviderAt(new DnieProvider(), 1);

        final KeyStore keyStore = KeyStore.getInstance("DNIeKS");
        // No tag: PC/SC. The CANs are tried in order: a wrong one, then the right one.
        final DnieLoadParameter parameter = DnieLoadParameter.getBuilder(new String[] { "999999", SoftCard.CAN }, null).build();
        keyStore.load(parameter);
        System.out.println("Selected CAN: " + parameter.getSelectedCan());
        System.out.println("Card type:    " + parameter.getKeyStoreType());
        System.out.println("Aliases:      " + Collections.list(keyStore.aliases()));
        for (final Certificate certificate : keyStore.getCertificateChain("CertAutenticacion")) {
            System.out.println("Chain:        " + ((X509Certificate) certificate).getSubjectX500Principal());
        }

        final byte[] data = "Datos a firmar".getBytes(StandardCharsets.UTF_8);
        final Signature signer = Signature.getInstance("SHA256withRSA");
        // No password is given: the key stays on the card, and initSign is where the JCA settles
        // on the provider whose signature accepts this key.
        signer.initSign((PrivateKey) keyStore.getKey("CertAutenticacion", null));
        signer.update(data);
        final byte[] signature = signer.sign();
        final Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(keyStore.getCertificate("CertAutenticacion"));
        verifier.update(data);
        // An RSA signature is as long as the key's modulus, so the printed length is the key size
        // in bytes.
        System.out.println("Signed on the card (" + signature.length + " bytes), verifies: " + verifier.verify(signature));
    }
}
