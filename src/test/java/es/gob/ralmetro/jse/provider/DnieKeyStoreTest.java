/*
 * Exercises the DNIeKS key store that DnieProvider registers. Each test installs SoftPcsc, puts
 * DnieProvider first and inserts a SoftCard of some type. It then loads the key store through a
 * DnieLoadParameter built either for NFC, with a mock IsoDep tag, or for PC/SC, with a null tag.
 * Aliases, certificates, chains and signatures made with the card's keys are checked afterwards.
 * The same parameter object is inspected after loading, because loading fills in the detected key
 * store type, the chosen CAN and the MRTD info. The failure cases are wrong CANs, a blocked card
 * and a card leaving the field partway through.
 */
package es.gob.ralmetro.jse.provider;

import static org.junit.Assert.*;
import static softcard.SoftCard.AUTH;
import static softcard.SoftCard.CAN;
import static softcard.SoftCard.SIGN;

import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import de.tsenger.androsmex.iso7816.command.exception.AuthenticationModeLockedException;
import es.gob.ralmetro.jse.provider.exception.IOCardException;
import es.gob.ralmetro.jse.provider.exception.InvalidCanException;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import softcard.ShadowSoftIsoDep;
import softcard.SoftCard;
import softcard.SoftPcsc;

/** DNIeKS loaded from the stand-in card over NFC (IsoDep) and PC/SC. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSoftIsoDep.class)
public class DnieKeyStoreTest {

    private static final byte[] DATA = "datos".getBytes();

    @Before
    public void providers() {
        SoftPcsc.install();
        Security.removeProvider("DNIeJCAProvider");
        Security.insertProviderAt(new DnieProvider(), 1);
    }

    private static DnieLoadParameter nfc(String... cans) {
        // The mock tag advertises only ISO_DEP, the technology that the shadow named in @Config
        // covers.
        Tag tag = Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[] {TagTechnology.ISO_DEP}, new Bundle[] {new Bundle()}, 0L);
        return DnieLoadParameter.getBuilder(cans, tag).build();
    }

    private static DnieLoadParameter pcsc(String... cans) {
        // A null tag selects the PC/SC path, which SoftPcsc serves here.
        return DnieLoadParameter.getBuilder(cans, null).build();
    }

    private static KeyStore load(DnieLoadParameter parameter) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("DNIeKS");
        keyStore.load(parameter);
        return keyStore;
    }

    /**
     * Signature.getInstance defers choosing a provider until initSign sees the key, so a card key
     * is handled by DnieProvider while a software key would go elsewhere.
     */
    private static byte[] sign(String algorithm, PrivateKey key, byte[] data) throws Exception {
        Signature signature = Signature.getInstance(algorithm);
        signature.initSign(key);
        signature.update(data);
        return signature.sign();
    }

    @Test
    public void loadsOverNfcAndTheKeySignsOnTheCard() throws Exception {
        SoftCard card = SoftCard.insert(SoftCard.Type.DNIE);
        DnieLoadParameter parameter = nfc(CAN);
        KeyStore keyStore = load(parameter);
        assertEquals("DNIE", parameter.getKeyStoreType());
        assertNotNull(parameter.getMrtdCardInfo());
        assertEquals(Arrays.asList(AUTH, SIGN), Collections.list(keyStore.aliases()));
        X509Certificate auth = card.getCertificate(AUTH);
        assertEquals(auth, keyStore.getCertificate(AUTH));
        // The chain is the leaf followed by SoftCard's intermediate certificate, without the root.
        assertArrayEquals(new Certificate[] {auth, SoftCard.getIntermediateCertificate()}, keyStore.getCertificateChain(AUTH));
        assertEquals(SIGN, keyStore.getCertificateAlias(card.getCertificate(SIGN)));
        KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(AUTH, null);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(auth);
        verifier.update(DATA);
        // The signature is verified with the certificate's public key, which does not involve the
        // card.
        assertTrue(verifier.verify(sign("SHA256withRSA", entry.getPrivateKey(), DATA)));
    }

    @Test
    public void detectsEachTypeOverPcscAfterAWrongCan() throws Exception {
        for (SoftCard.Type type : SoftCard.Type.values()) {
            SoftCard card = SoftCard.insert(type);
            // The wrong CAN comes first. The load tries the CANs in order, and getSelectedCan
            // reports the one that worked for every card type.
            DnieLoadParameter parameter = pcsc("999999", CAN);
            KeyStore keyStore = load(parameter);
            assertEquals(type.name(), parameter.getKeyStoreType());
            assertEquals(CAN, parameter.getSelectedCan());
            assertEquals(Arrays.asList(AUTH, SIGN), Collections.list(keyStore.aliases()));
            assertEquals(card.getCertificate(SIGN), keyStore.getCertificate(SIGN));
        }
    }

    @Test
    public void wrongCansBlockedCardAndCardGoneMidRead() throws Exception {
        SoftCard card = SoftCard.insert(SoftCard.Type.DNIE);
        assertThrows(InvalidCanException.class, () -> load(pcsc("111111", "222222")));
        // After a load in which both CANs failed, the card reports one try left.
        assertEquals(1, card.getTriesLeft());
        card.block();
        assertThrows(AuthenticationModeLockedException.class, () -> load(nfc(CAN)));
        // The TIF card is set to leave the field partway through the read, and the load must
        // surface that as IOCardException.
        SoftCard.insert(SoftCard.Type.TIF).removeFromFieldAfter(4);
        assertThrows(IOCardException.class, () -> load(nfc(CAN)));
    }

    @Test
    public void noneWithRsaSignsADigestInfoAsIsAndVerifies() throws Exception {
        SoftCard card = SoftCard.insert(SoftCard.Type.TCFNMT);
        PrivateKey key = (PrivateKey) load(pcsc(CAN)).getKey(SIGN, null);
        // A SHA-256 DigestInfo with NULL parameters around the digest is what SHA256withRSA pads
        // and signs internally. Because RSA PKCS#1 v1.5 signing is deterministic, NoneWithRSA over
        // these bytes must equal the SHA256withRSA signature.
        byte[] digestInfo = new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE),
                MessageDigest.getInstance("SHA-256").digest(DATA)).getEncoded();
        // As TLS does: NoneWithRSA on the DigestInfo, then a check of the signature with the same object.
        Signature none = Signature.getInstance("NoneWithRSA");
        none.initSign(key);
        none.update(digestInfo);
        byte[] signature = none.sign();
        assertArrayEquals(sign("SHA256withRSA", key, DATA), signature);
        // The same Signature object is switched to verification with the certificate's public key.
        none.initVerify(card.getCertificate(SIGN).getPublicKey());
        none.update(digestInfo);
        assertTrue(none.verify(signature));
        // Once the card is gone, the key obtained earlier can no longer sign, and the failure
        // shows up as SignatureException.
        card.removeFromField();
        assertThrows(SignatureException.class, () -> sign("SHA256withRSA", key, DATA));
    }
}
