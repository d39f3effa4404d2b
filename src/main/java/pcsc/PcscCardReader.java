/*
 * Sends APDUs over PC/SC with javax.smartcardio. On first use it connects to the first terminal
 * listed as holding a card, and it keeps that Card for every later call.
 */
package pcsc;

import connection.CardReader;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.TerminalFactory;

/** Card reader over PC/SC (javax.smartcardio): the first reader that holds a card. */
public final class PcscCardReader implements CardReader {

    /**
     * Set on the first call to connected() and never cleared in this class, so later calls keep
     * using the first card reached.
     */
    private Card card = null;

    private Card connected() throws IOException {
        if (this.card == null) {
            try {
                // getInstance throws a NoSuchAlgorithmException, a GeneralSecurityException, when
                // no PC/SC provider exists; only terminals that hold a card are listed.
                final List<CardTerminal> terminals = TerminalFactory.getInstance("PC/SC", null).terminals()
                        .list(CardTerminals.State.CARD_PRESENT);
                if (terminals.isEmpty()) {
                    // This IOException is not one of the caught types, so it passes straight to
                    // the caller.
                    throw new IOException("No PC/SC reader holds a card");
                }
                // The "*" protocol lets the terminal pick T=0 or T=1.
                this.card = terminals.get(0).connect("*");
            } catch (final GeneralSecurityException | CardException e) {
                // Wraps smartcardio and provider errors in IOException, the only checked exception
                // CardReader methods throw.
                throw new IOException(e.getMessage(), e);
            }
        }
        return this.card;
    }

    @Override
    public byte[] transmit(final byte[] apdu) throws IOException {
        try {
            // The returned bytes are the response data followed by the two status bytes SW1 and
            // SW2.
            return connected().getBasicChannel().transmit(new CommandAPDU(apdu)).getBytes();
        } catch (final CardException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public byte[] getHistoricalBytes() throws IOException {
        return connected().getATR().getHistoricalBytes();
    }
}
