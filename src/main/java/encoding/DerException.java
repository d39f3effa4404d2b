/*
 * Checked exception for DER failures, constructible only within the encoding package.
 */
package encoding;

public final class DerException extends Exception {

	private static final long serialVersionUID = 8777014446414362735L;

	DerException(final Exception e) {
		super(e);
	}

	DerException(final String message) {
		super(message);
	}
}
