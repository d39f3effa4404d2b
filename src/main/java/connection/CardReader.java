package connection;

import java.io.IOException;

/** A reader that holds a card: NFC or PC/SC. */
public interface CardReader {

    /** Sends an APDU to the card and returns its answer (data and status word). */
    byte[] transmit(byte[] apdu) throws IOException;

    /** The card's historical bytes: from the ATR (PC/SC) or from the tag (NFC). */
    byte[] getHistoricalBytes() throws IOException;
}
