/*
 * Checks that a KeyManagerPolicy accepts a certificate only when it passes every filter its
 * builder set: key usage, extended key usage and alias. It also checks that reset() clears those
 * filters, using the SoftCard's auth, sign and intermediate certificates.
 */
package es.gob.torlelor.dniedroid.policy;

import static org.junit.Assert.*;
import static softcard.SoftCard.AUTH;
import static softcard.SoftCard.SIGN;

import es.gob.torlelor.dniedroid.policy.KeyManagerPolicy.ExtendedKeyUsage;
import es.gob.torlelor.dniedroid.policy.KeyManagerPolicy.KeyUsage;

import java.security.cert.X509Certificate;

import org.junit.Test;

import softcard.SoftCard;

/** The policy over the stand-in card's certificates. */
public class KeyManagerPolicyTest {

    private static final SoftCard CARD = SoftCard.insert(SoftCard.Type.DNIE);
    /**
     * The SoftCard gives auth digitalSignature and clientAuth, and gives sign nonRepudiation with
     * no extended usage, so every outcome below follows from those bits.
     */
    private final X509Certificate auth = CARD.getCertificate(AUTH), sign = CARD.getCertificate(SIGN);

    @Test
    public void selectsTheAuthenticationCertificate() {
        KeyManagerPolicy policy = KeyManagerPolicy.getBuilder().addKeyUsage(KeyUsage.digitalSignature)
                .addExtendedKeyUsage(ExtendedKeyUsage.clientAuth).addAlias(AUTH).build();
        assertTrue(policy.doFilter(auth, AUTH));
        assertFalse(policy.doFilter(sign, SIGN));
        // Auth passes the usage filters here, yet the wrong alias alone rejects it.
        assertFalse(policy.doFilter(auth, SIGN));
    }

    @Test
    public void eachFilterAloneAndReset() {
        KeyManagerPolicy.Builder builder = KeyManagerPolicy.getBuilder();
        KeyManagerPolicy policy = builder.addKeyUsage(KeyUsage.nonRepudiation).addKeyUsage(KeyUsage.keyCertSign).build();
        assertTrue(policy.doFilter(sign, null));
        // The intermediate carries keyCertSign but not nonRepudiation, so one listed key usage is
        // enough to pass.
        assertTrue(policy.doFilter(SoftCard.getIntermediateCertificate(), null));
        assertFalse(policy.doFilter(auth, null));
        policy.reset();
        // This is added to the builder after build(), yet the policy now rejects sign, so the
        // policy reads its builder's filters as they stand.
        builder.addExtendedKeyUsage(ExtendedKeyUsage.smartcardlogon);
        assertFalse(policy.doFilter(sign, null));
        assertFalse(policy.doFilter(auth, null));
        policy.reset();
        builder.addAlias(SIGN);
        assertTrue(policy.doFilter(auth, SIGN));
        assertFalse(policy.doFilter(sign, null));
        policy.reset();
        assertTrue(policy.doFilter(auth, null));
    }
}
