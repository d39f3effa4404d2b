/*
 * Is an IOException, so CanConnection.selectCan catches it by name before its general catch and
 * rethrows it.
 */
package de.tsenger.androsmex.iso7816.command.exception;

import java.io.IOException;

/** The card answered 6983: the authentication method is blocked. */
public final class AuthenticationModeLockedException extends IOException {

    private static final long serialVersionUID = 1L;

    public AuthenticationModeLockedException() {
        super("Authentication method blocked");
    }
}
