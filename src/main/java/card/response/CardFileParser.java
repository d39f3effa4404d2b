/*
 * Pulls a two-byte value out of a card response held as a byte array. The constructor stores the
 * array and parses it at once, and getValue then reads what parsing kept.
 */
package card.response;

public final class CardFileParser {

    private byte[] value = null;

    private byte[] data;


    public CardFileParser(byte[] data) {
        this.data = data;
        this.parse();
    }

    private byte[] getSW() {
        byte[] sw = new byte[2];
        System.arraycopy(this.data, this.data.length - 2, sw, 0, 2);
        return sw;
    }



    private void parse() {
        byte[] sw = this.getSW();
        // Parsing runs only when the first byte is 111 and the second equals the array length
        // minus two (a 12-byte array needs data[1] == 10). Otherwise value stays null and getValue
        // throws NullPointerException.
        if (this.data[0] == 111 && this.data.length > 2 && this.data[1] == this.data.length - 2) {
            int position = 2;
            int tagLength;

            // An optional leading tag -124 is skipped with its length byte and body, so position
            // goes from 2 to 4 plus that length.
            if (this.data[2] == -124) {
                tagLength = this.data[3];
                byte[] adfName = new byte[tagLength];
                System.arraycopy(this.data, 4, adfName, 0, tagLength);
                position = position + 2 + adfName.length;
            }

            if (this.data[position] == -123 && this.data[position + 1] == 10) {
                // This steps past the tag byte, the length byte and three more bytes.
                position += 5;
                byte[] valueBytes = new byte[2];
                System.arraycopy(this.data, position, valueBytes, 0, 2);
                this.value = valueBytes;
            }

        }
    }

    // The two value bytes read as a big-endian unsigned number.
    public final int getValue() {
        return (this.value[0] & 0xff) << 8 | this.value[1] & 0xff;
    }
}
