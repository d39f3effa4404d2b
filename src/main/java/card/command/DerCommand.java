package card.command;

import org.bouncycastle.asn1.ASN1Encodable;

import java.io.IOException;

/**
 * CardCommand class for sending DER encoded data to the card.
 */
public final class DerCommand extends CardCommand {
    /**
     * Creates a new instance of DerCommand.
     *
     * @param commandChainingCLA whether the CLA byte is set to 0x10 (command chaining)
     * @param derEncodable       the object to encode and send
     * @throws IOException if the object cannot be DER encoded.
     */
    public DerCommand(boolean commandChainingCLA, ASN1Encodable derEncodable) throws IOException {
        // CLA 0x10 sets the ISO 7816 chaining bit, meaning more parts follow. Any non-zero cla
        // also disables the 6C retry in send.
        super(((commandChainingCLA) ? 0x10 : 0x00));
        encodedData = derEncodable.toASN1Primitive().getEncoded("DER");
    }

    @Override
    protected final byte[] getData() {
        return encodedData;
    }

    @Override
    protected final void checkStatus() throws IOException {
        // Raised before the generic table, with a password-specific message.
        if (statusWord == 0x6984) {
            errorDescription = "Reference data not usable. The password is deactivated";
            throw new IOException(errorDescription);
        }
    }


    private byte[] encodedData;
}
