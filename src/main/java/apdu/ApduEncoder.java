/*
 * Turns each card operation into a CommandAPDU with its class, instruction and parameter bytes. It
 * only encodes: sending and status checks are left to the callers, such as DnieCard.
 */
package apdu;

import java.nio.charset.StandardCharsets;

import javax.smartcardio.CommandAPDU;

/** Builds the APDUs of the card (ISO/IEC 7816-4). */
public final class ApduEncoder {

    /** Reference of the CAN in VERIFY. */
    private static final int CAN_REFERENCE = 0x02;

    /** VERIFY with the CAN, sent as its ASCII digits. */
    public CommandAPDU verifyCan(final String can) {
        // A CAN of "123456" becomes 00 20 00 02 06 followed by the six bytes 31 to 36.
        return new CommandAPDU(0x00, 0x20, 0x00, CAN_REFERENCE, can.getBytes(StandardCharsets.US_ASCII));
    }

    /** SELECT FILE by identifier, answering its FCI. */
    public CommandAPDU selectFile(final int fileId) {
        // File 0x7001 is sent as the two bytes 70 01; an Le of 256 is written as 00 and asks for
        // the whole FCI.
        return new CommandAPDU(0x00, 0xA4, 0x00, 0x00, new byte[] { (byte) (fileId >> 8), (byte) fileId }, 256);
    }

    /** READ BINARY of length bytes from offset of the selected file. */
    public CommandAPDU readBinary(final int offset, final int length) {
        // The offset is split over P1 and P2: offset 0x1C0 gives P1 01 and P2 C0.
        return new CommandAPDU(0x00, 0xB0, offset >> 8, offset & 0xFF, length);
    }

    /** MSE:SET for digital signature with the key reference (tag 84). */
    public CommandAPDU setSignatureKey(final int keyReference) {
        return new CommandAPDU(0x00, 0x22, 0x41, 0xB6, new byte[] { (byte) 0x84, 0x01, (byte) keyReference });
    }

    /** PSO: COMPUTE DIGITAL SIGNATURE on a DigestInfo. */
    public CommandAPDU computeSignature(final byte[] digestInfo) {
        return new CommandAPDU(0x00, 0x2A, 0x9E, 0x9A, digestInfo, 256);
    }
}
