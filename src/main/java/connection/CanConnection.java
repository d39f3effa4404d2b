/*
 * Wraps a CardReader as the channel over which CardCommand sends APDUs, and holds the CANs to try.
 * selectCan sends VERIFY for each CAN through this object's own transmit and returns the first CAN
 * the card accepts. Every reader failure leaves this class as IOCardException, which is what lets
 * selectCan tell a lost link from a rejected CAN.
 */
package connection;

import apdu.ApduEncoder;
import card.command.CardCommand;
import de.tsenger.androsmex.CommandChannel;
import de.tsenger.androsmex.iso7816.command.exception.AuthenticationModeLockedException;
import encoding.DerException;
import es.gob.ralmetro.apdu.connection.ApduConnection;
import es.gob.ralmetro.jse.provider.exception.IOCardException;
import es.gob.ralmetro.jse.provider.exception.InvalidCanException;

import java.io.IOException;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/** Connection with a card over a reader, opened with the card's CAN. */
public final class CanConnection implements ApduConnection, CommandChannel {

    private final CardReader reader;
    private final String[] cans;

    public CanConnection(final CardReader reader, final String[] cans) {
        this.reader = reader;
        this.cans = cans;
    }

    /**
     * Tries each CAN in order with VERIFY.
     * @return the CAN the card accepts
     * @throws InvalidCanException if the card accepts none
     * @throws AuthenticationModeLockedException if the card is blocked
     * @throws IOCardException if the link with the card is lost */
    public String selectCan() throws IOException {
        final ApduEncoder encoder = new ApduEncoder();
        // The first CAN accepted wins, so the order of the array is the order of the tries; an
        // empty array goes straight to InvalidCanException.
        for (final String can : this.cans) {
            try {
                CardCommand.fromApdu(encoder.verifyCan(can)).send(this);
                return can;
            } catch (final IOCardException | AuthenticationModeLockedException e) {
                throw e;
            } catch (final IOException | DerException e) {
                // 63Cx: wrong CAN, the next one is tried
            }
        }
        // Reached only when every CAN was rejected, or when none was given.
        throw new InvalidCanException("The card accepts none of the CANs given");
    }

    @Override
    public ResponseAPDU transmit(final CommandAPDU command) throws IOException {
        try {
            // ResponseAPDU splits the last two bytes of the reader's answer off as the status word
            // and keeps the rest as data.
            return new ResponseAPDU(this.reader.transmit(command.getBytes()));
        } catch (final IOException e) {
            // Any reader failure becomes IOCardException here, which selectCan rethrows instead of
            // treating it as a wrong CAN.
            throw new IOCardException("Link with the card lost: " + e.getMessage(), e);
        }
    }

    /** The card's historical bytes, which tell its type. */
    public byte[] getHistoricalBytes() throws IOException {
        try {
            return this.reader.getHistoricalBytes();
        } catch (final IOException e) {
            throw new IOCardException("Link with the card lost: " + e.getMessage(), e);
        }
    }
}
