package card.command;

import javax.smartcardio.CommandAPDU;

/**
 * Command that sends a prebuilt APDU unchanged.
 */

final class EmptyCommand extends CardCommand {
    /**
     * The APDU is sent as it is: send skips getData when an APDU is given, and checkStatus adds no
     * checks.
     */
    EmptyCommand(CommandAPDU command) {
        super(command, 0);
    }

    @Override
    protected final byte[] getData() {
        return null;
    }

    @Override
    protected final void checkStatus() {

    }
}
