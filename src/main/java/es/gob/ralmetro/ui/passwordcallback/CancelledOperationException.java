/*
 * Unchecked, so it can end an operation without appearing in any throws clause.
 */
package es.gob.ralmetro.ui.passwordcallback;

/**
 * The user cancelled the operation (a password or a confirmation was not given).
 */
public class CancelledOperationException extends RuntimeException {

    public CancelledOperationException(final String message) {
        super(message);
    }
}
