/*
 * Takes DnieCard's whole reading and signing path, but swaps the index-file lookup for a fixed
 * table of two keys.
 */
package dnie;

import apdu.ApduEncoder;
import card.DnieCard;
import connection.CanConnection;
import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;
import es.gob.torlelor.dniedroid.gui.SignatureNotification;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/** DNIE card: its certificate files and key references are fixed, it has no index file. */
public final class AutoCard extends DnieCard implements MrtdCard {

    public AutoCard(final CanConnection connection, final ApduEncoder encoder,
                    final SignatureNotification signatureNotification) throws IOException {
        super(connection, encoder, signatureNotification);
    }

    @Override
    protected Map<String, int[]> readKeyFiles() {
        final Map<String, int[]> keys = new LinkedHashMap<>();
        keys.put("CertAutenticacion", new int[] { 0x7001, 0x01 });
        keys.put("CertFirmaDigital", new int[] { 0x7002, 0x02 });
        return keys;
    }
}
