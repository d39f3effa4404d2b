/*
 * Checked IOException for the 6688 status, so it travels through the callers' IOException paths.
 */
package errors;

import java.io.IOException;

/** The card answered 6688: invalid checksum (proprietary). */
public final class InvalidChecksumException extends IOException {

    private static final long serialVersionUID = 1L;

    public InvalidChecksumException() {
        super("Invalid checksum (proprietary)");
    }
}
