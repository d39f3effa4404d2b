/*
 * Fetches what is left of an answer after a 61xx status, asking for exactly the byte count that
 * SW2 announced.
 */
package card.command;

/**
 * GET RESPONSE (INS C0): fetches the bytes the card still holds after a 61xx answer.
 */
final class GetResponseCommand extends CardCommand {

    /**
     * @param sw2 the SW2 of the 61xx answer, the number of bytes waiting (0 stands for 256)
     */
    GetResponseCommand(int sw2) {
        super(0xC0, 0x00, "GetResponse");
        // SW2 is one byte, so 0 can only mean the full 256; an answer of 6110 makes this ask for
        // 16 bytes.
        le = (sw2 == 0) ? 256 : sw2;
    }

    @Override
    protected final byte[] getData() {
        return null;
    }

    @Override
    protected final void checkStatus() {

    }
}
