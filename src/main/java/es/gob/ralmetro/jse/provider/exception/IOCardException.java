/*
 * Thrown by CanConnection for a reader failure, which is why selectCan ends at once instead of
 * trying the next CAN.
 */
package es.gob.ralmetro.jse.provider.exception;

import java.io.IOException;

/** The link with the card was lost. */
public final class IOCardException extends IOException {

    private static final long serialVersionUID = 1L;

    public IOCardException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
