/*
 * A DnieCard subclass that adds nothing: its constructor passes the connection, encoder and
 * signature notification unchanged to DnieCard.
 */
package tcfnmt;

import apdu.ApduEncoder;
import card.DnieCard;
import connection.CanConnection;
import es.gob.torlelor.dniedroid.gui.SignatureNotification;

import java.io.IOException;

/** TCFNMT card: it lists its aliases in its index file. */
public final class TcfnmtCard extends DnieCard {

    public TcfnmtCard(final CanConnection connection, final ApduEncoder encoder,
              final SignatureNotification signatureNotification) throws IOException {
        super(connection, encoder, signatureNotification);
    }
}
