/*
 * Stand-in for the ID card (DNIE, TCFNMT or TIF) that the library reads over NFC or PC/SC. A
 * software card: a CAN with a try counter, its type's historical bytes, and RSA keys with
 * certificates made at start (a root, an intermediate that issues the two user certificates). It
 * computes every answer of the card protocol (ISO 7816-4 VERIFY, SELECT FILE, READ BINARY,
 * MSE:SET, PSO: COMPUTE DIGITAL SIGNATURE) and signs with its own keys. ShadowSoftIsoDep reaches it
 * as an NFC tag, SoftPcsc as a PC/SC terminal.
 */
package softcard;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.smartcardio.CommandAPDU;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class SoftCard {

    public enum Type { DNIE, TCFNMT, TIF }

    public static final String CAN = "001234";
    public static final String AUTH = "CertAutenticacion", SIGN = "CertFirmaDigital";

    private static final int TRIES = 3;
    private static KeyPair rootKeys, caKeys, authKeys, signKeys;
    private static X509Certificate root, intermediate, auth, sign;
    private static SoftCard current;

    private final Type type;
    private final Map<Integer, byte[]> files = new LinkedHashMap<>();
    private int triesLeft = TRIES;
    private boolean verified;
    private byte[] selected;
    private PrivateKey signingKey;
    private int apdusLeft = -1;

    private SoftCard(Type type) {
        this.type = type;
        try {
            if (type != Type.DNIE) {
                ByteArrayOutputStream index = new ByteArrayOutputStream();
                index.write(new byte[] {1, 0x70, 0x01, (byte) AUTH.length()});
                index.write(AUTH.getBytes(StandardCharsets.US_ASCII));
                index.write(new byte[] {2, 0x70, 0x02, (byte) SIGN.length()});
                index.write(SIGN.getBytes(StandardCharsets.US_ASCII));
                files.put(0x7000, index.toByteArray());
            }
            files.put(0x7001, auth.getEncoded());
            files.put(0x7002, sign.getEncoded());
            files.put(0x7003, intermediate.getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Puts a new card of the type (CAN 001234, 3 tries) in the field of the NFC and PC/SC readers. */
    public static synchronized SoftCard insert(Type type) {
        if (root == null) {
            makeCertificates();
        }
        current = new SoftCard(type);
        return current;
    }

    /** The card in the field, or null. */
    public static SoftCard current() {
        return current;
    }

    public Type getType() { return type; }
    public String getCan() { return CAN; }
    public int getTriesLeft() { return triesLeft; }
    public static X509Certificate getRootCertificate() { return root; }
    public static X509Certificate getIntermediateCertificate() { return intermediate; }
    public X509Certificate getCertificate(String alias) { return AUTH.equals(alias) ? auth : SIGN.equals(alias) ? sign : null; }

    /** Uses up the CAN's tries: the card answers 6983 from now on. */
    public void block() { triesLeft = 0; }

    /** The card leaves the field now. */
    public void removeFromField() { apdusLeft = 0; }

    /** The card leaves the field after answering this many more APDUs. */
    public void removeFromFieldAfter(int apdus) { apdusLeft = apdus; }

    public boolean isInField() { return current == this && apdusLeft != 0; }

    /** Historical bytes: 80, the type's name, version 01 00. */
    public byte[] getHistoricalBytes() {
        String name = type == Type.DNIE ? "DNIE" : type == Type.TCFNMT ? "FNMT" : "TIF ";
        return ("\u0080" + name + "\u0001\u0000").getBytes(StandardCharsets.ISO_8859_1);
    }

    /** ATR: TS 3B, T0 with no interface bytes (T=0) and the historical bytes. */
    public byte[] getAtr() {
        byte[] historical = getHistoricalBytes();
        byte[] atr = new byte[historical.length + 2];
        atr[0] = 0x3B;
        atr[1] = (byte) historical.length;
        System.arraycopy(historical, 0, atr, 2, historical.length);
        return atr;
    }

    /** Answers a command APDU (data, SW1, SW2) as a contactless card does. */
    public synchronized byte[] transmit(byte[] apdu) throws IOException {
        if (!isInField()) {
            throw new IOException("Tag was lost.");
        }
        if (apdusLeft > 0) {
            apdusLeft--;
        }
        CommandAPDU command = new CommandAPDU(apdu);
        if (command.getCLA() != 0) {
            return sw(0x6E00);
        }
        int p1p2 = command.getP1() << 8 | command.getP2();
        byte[] data = command.getData();
        switch (command.getINS()) {
            case 0x20:
                if (p1p2 != 0x0002) {
                    return sw(0x6A86);
                }
                if (triesLeft == 0) {
                    return sw(0x6983);
                }
                if (!CAN.equals(new String(data, StandardCharsets.US_ASCII))) {
                    triesLeft--;
                    return sw(0x63C0 | triesLeft);
                }
                triesLeft = TRIES;
                verified = true;
                return sw(0x9000);
            case 0xA4:
                if (!verified) {
                    return sw(0x6982);
                }
                int fileId = data.length == 2 ? (data[0] & 0xFF) << 8 | data[1] & 0xFF : -1;
                selected = files.get(fileId);
                if (selected == null) {
                    return sw(0x6A82);
                }
                byte[] fci = {0x6F, 0x0C, (byte) 0x85, 0x0A, 0x01, data[0], data[1],
                        (byte) (selected.length >> 8), (byte) selected.length, 0, 0, 0, 0, 0};
                return answer(fci, command.getNe());
            case 0xB0:
                if (selected == null) {
                    return sw(0x6986);
                }
                if (p1p2 > selected.length) {
                    return sw(0x6B00);
                }
                return answer(Arrays.copyOfRange(selected, p1p2, Math.min(selected.length, p1p2 + command.getNe())), 256);
            case 0x22:
                if (!verified) {
                    return sw(0x6982);
                }
                if (p1p2 != 0x41B6 || data.length != 3 || data[0] != (byte) 0x84 || data[2] < 1 || data[2] > 2) {
                    return sw(0x6A88);
                }
                signingKey = (data[2] == 1 ? authKeys : signKeys).getPrivate();
                return sw(0x9000);
            case 0x2A:
                if (p1p2 != 0x9E9A) {
                    return sw(0x6A86);
                }
                if (!verified || signingKey == null) {
                    return sw(0x6985);
                }
                try {
                    Signature signature = Signature.getInstance("NONEwithRSA");
                    signature.initSign(signingKey);
                    signature.update(data);
                    return answer(signature.sign(), command.getNe());
                } catch (Exception e) {
                    return sw(0x6A80);
                }
            default:
                return sw(0x6D00);
        }
    }

    private static byte[] answer(byte[] data, int ne) {
        byte[] response = Arrays.copyOf(data, Math.min(data.length, ne) + 2);
        response[response.length - 2] = (byte) 0x90;
        return response;
    }

    private static byte[] sw(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }

    private static void makeCertificates() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            rootKeys = generator.generateKeyPair();
            caKeys = generator.generateKeyPair();
            authKeys = generator.generateKeyPair();
            signKeys = generator.generateKeyPair();
            root = certificate(1, "CN=SoftCard Root CA", rootKeys, "CN=SoftCard Root CA", rootKeys, -1, null);
            intermediate = certificate(2, "CN=SoftCard Intermediate CA", caKeys, "CN=SoftCard Root CA", rootKeys, -1, null);
            auth = certificate(3, "CN=CIUDADANO SOFTCARD (AUTENTICACION)", authKeys, "CN=SoftCard Intermediate CA", caKeys,
                    KeyUsage.digitalSignature, KeyPurposeId.id_kp_clientAuth);
            sign = certificate(4, "CN=CIUDADANO SOFTCARD (FIRMA)", signKeys, "CN=SoftCard Intermediate CA", caKeys,
                    KeyUsage.nonRepudiation, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** keyUsage -1 makes a CA certificate. */
    private static X509Certificate certificate(long serial, String subject, KeyPair keys, String issuer, KeyPair issuerKeys,
                                               int keyUsage, KeyPurposeId purpose) throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(serial),
                new Date(now - 86400000L), new Date(now + 2 * 365 * 86400000L), new X500Name(subject), keys.getPublic());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(keyUsage == -1));
        builder.addExtension(Extension.keyUsage, true,
                new KeyUsage(keyUsage == -1 ? KeyUsage.keyCertSign | KeyUsage.cRLSign : keyUsage));
        if (purpose != null) {
            builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(purpose));
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate())));
    }
}
