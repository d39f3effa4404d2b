/*
 * Thrown by CanConnection.selectCan once every CAN it was given has been rejected.
 */
package es.gob.ralmetro.jse.provider.exception;

import java.io.IOException;

/** The card accepted none of the CANs given. */
public final class InvalidCanException extends IOException {

    private static final long serialVersionUID = 1L;

    public InvalidCanException(final String message) {
        super(message);
    }
}
