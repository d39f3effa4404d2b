/*
 * Sends APDUs to an NFC card through IsoDep, connecting on the first transmit or historical-bytes
 * call and reusing the connection afterwards.
 */
package nfc;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import connection.CardReader;

import java.io.IOException;

/** Card reader over an NFC tag (IsoDep). */
public final class NfcCardReader implements CardReader {

    private final IsoDep isoDep;

    public NfcCardReader(final Tag tag) {
        // IsoDep.get returns null when the tag does not support ISO-DEP; connected() turns that
        // into an IOException on first use.
        this.isoDep = IsoDep.get(tag);
    }

    private IsoDep connected() throws IOException {
        if (this.isoDep == null) {
            throw new IOException("The tag is not ISO-DEP");
        }
        if (!this.isoDep.isConnected()) {
            this.isoDep.connect();
            // A timeout of 3000 ms, set right after each new connection.
            this.isoDep.setTimeout(3000);
        }
        return this.isoDep;
    }

    @Override
    public byte[] transmit(final byte[] apdu) throws IOException {
        return connected().transceive(apdu);
    }

    @Override
    public byte[] getHistoricalBytes() throws IOException {
        // NFC-A tags give historical bytes, NFC-B tags their higher layer response.
        final byte[] historical = connected().getHistoricalBytes();
        // connected() in the line above has already opened isoDep, so this call reuses that
        // connection.
        return historical != null ? historical : this.isoDep.getHiLayerResponse();
    }
}
