package card;

import apdu.ApduEncoder;
import card.command.CardCommand;
import card.response.CardFileParser;
import connection.CanConnection;
import encoding.DerException;
import es.gob.ralmetro.card.CryptoCard;
import es.gob.ralmetro.card.CryptoCardException;
import es.gob.ralmetro.card.MaskedBytes;
import es.gob.torlelor.dniedroid.gui.SignatureNotification;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.smartcardio.CommandAPDU;

/**
 * Card whose certificates are read when it is opened and whose keys sign on the card. The aliases
 * come from the card's index file: for each key its reference (1 byte), the file of its
 * certificate (2 bytes) and its alias (a length byte, then ASCII).
 */
public class DnieCard implements CryptoCard {

    protected static final int INDEX_FILE = 0x7000;
    /** File of the intermediate CA that issues the card's certificates. */
    protected static final int CA_FILE = 0x7003;
    private static final int READ_CHUNK = 0xE0;

    /** Historical bytes of each type: 80, the type's name, then two version bytes not compared. */
    private static final String[] TYPES = { "DNIE", "TCFNMT", "TIF" };
    private static final MaskedBytes[] TYPE_PATTERNS = { pattern("DNIE"), pattern("FNMT"), pattern("TIF ") };

    private final CanConnection connection;
    private final ApduEncoder encoder;
    private final SignatureNotification signatureNotification;
    private final Map<String, X509Certificate> certificates = new LinkedHashMap<>();
    private final Map<String, Integer> keyReferences = new LinkedHashMap<>();
    private final X509Certificate caCertificate;

    public DnieCard(final CanConnection connection, final ApduEncoder encoder,
                    final SignatureNotification signatureNotification) throws IOException {
        this.connection = connection;
        this.encoder = encoder;
        this.signatureNotification = signatureNotification;
        for (final Map.Entry<String, int[]> key : readKeyFiles().entrySet()) {
            this.certificates.put(key.getKey(), readCertificate(key.getValue()[0]));
            this.keyReferences.put(key.getKey(), key.getValue()[1]);
        }
        this.caCertificate = readCertificate(CA_FILE);
    }

    private static MaskedBytes pattern(final String name) {
        final byte[] value = ("\u0080" + name + "\u0000\u0000").getBytes(StandardCharsets.ISO_8859_1);
        final byte[] mask = new byte[value.length];
        Arrays.fill(mask, 0, mask.length - 2, (byte) 0xFF);
        return new MaskedBytes(value, mask);
    }

    /** Tells the card's type (DNIE, TCFNMT or TIF) from its historical bytes. */
    public static String detectType(final CanConnection connection) throws IOException {
        final byte[] historical = connection.getHistoricalBytes();
        // MaskedBytes.equals applies the pattern's mask only, so the card's bytes need none.
        final MaskedBytes card = new MaskedBytes(historical, new byte[historical.length]);
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPE_PATTERNS[i].equals(card)) {
                return TYPES[i];
            }
        }
        throw new IOException("Unknown card type");
    }

    /** Alias to {certificate file, key reference}, as the card's index file lists them. */
    protected Map<String, int[]> readKeyFiles() throws IOException {
        final byte[] index = readFile(INDEX_FILE);
        final Map<String, int[]> keys = new LinkedHashMap<>();
        for (int i = 0; i < index.length; i += 4 + (index[i + 3] & 0xFF)) {
            keys.put(new String(index, i + 4, index[i + 3] & 0xFF, StandardCharsets.US_ASCII),
                    new int[] { (index[i + 1] & 0xFF) << 8 | index[i + 2] & 0xFF, index[i] & 0xFF });
        }
        return keys;
    }

    private byte[] transmit(final CommandAPDU apdu) throws IOException {
        final CardCommand command = CardCommand.fromApdu(apdu);
        try {
            command.send(this.connection);
        } catch (final DerException e) {
            throw new IOException(e);
        }
        return command.getResponseData();
    }

    private byte[] readFile(final int fileId) throws IOException {
        final int size = new CardFileParser(transmit(this.encoder.selectFile(fileId))).getValue();
        final ByteArrayOutputStream content = new ByteArrayOutputStream(size);
        while (content.size() < size) {
            content.write(transmit(this.encoder.readBinary(content.size(), Math.min(READ_CHUNK, size - content.size()))));
        }
        return content.toByteArray();
    }

    private X509Certificate readCertificate(final int fileId) throws IOException {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(readFile(fileId)));
        } catch (final CertificateException e) {
            throw new IOException("Invalid certificate in file " + Integer.toHexString(fileId), e);
        }
    }

    public CanConnection getConnection() {
        return this.connection;
    }

    @Override
    public byte[] sign(final byte[] data, final PrivateKeyReference keyRef) throws CryptoCardException {
        try {
            transmit(this.encoder.setSignatureKey(keyRef.getKeyReference()));
            return transmit(this.encoder.computeSignature(data));
        } catch (final IOException e) {
            throw new CryptoCardException("The card could not sign: " + e.getMessage(), e);
        }
    }

    @Override
    public X509Certificate[] getCertificates() throws CryptoCardException {
        final List<X509Certificate> all = new ArrayList<>(this.certificates.values());
        all.add(0, this.caCertificate);
        return all.toArray(new X509Certificate[0]);
    }

    @Override
    public X509Certificate getCertificate(final String alias) throws CryptoCardException {
        return this.certificates.get(alias);
    }

    @Override
    public PrivateKeyReference getPrivateKey(final String alias) throws CryptoCardException {
        final Integer reference = this.keyReferences.get(alias);
        return reference == null ? null : new PrivateKeyReference(this, reference);
    }

    @Override
    public String[] getAliases() throws CryptoCardException {
        return this.certificates.keySet().toArray(new String[0]);
    }
}
