/*
 * Tests CardFileParser reading a file size from an FCI, DerEncodedBlob encoding and parsing its
 * tagged blob, and MaskedBytes comparing byte patterns only where the mask has bits set.
 */
package card.response;

import static org.junit.Assert.*;

import encoding.DerEncodedBlob;
import es.gob.ralmetro.card.MaskedBytes;

import org.junit.Test;

/** The FCI parser, the tagged DER blob and masked byte patterns. */
public class CardDataTest {

    /**
     * Takes ints so that bytes above 0x7F need no casts.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) values[i];
        return b;
    }

    @Test
    public void fciGivesTheFileSize() {
        // 6F 0C is followed by 12 bytes, and 85 0A by ten; the fourth and fifth of those ten, 04
        // B2, give the size 0x04B2.
        assertEquals(0x04B2, new CardFileParser(bytes(0x6F, 0x0C, 0x85, 0x0A, 1, 0x70, 1, 0x04, 0xB2, 0, 0, 0, 0, 0)).getValue());
        // With a DF name (84) before the proprietary object.
        assertEquals(0x0102, new CardFileParser(bytes(0x6F, 0x10, 0x84, 0x02, 0xA0, 0x01,
                0x85, 0x0A, 1, 0x70, 1, 0x01, 0x02, 0, 0, 0, 0, 0)).getValue());
        // A length byte that does not match, or no 85 of ten bytes: no value.
        assertThrows(NullPointerException.class, () -> new CardFileParser(bytes(0x6F, 0x0D, 0x85, 0x0A, 1, 0x70, 1, 0x04, 0xB2, 0, 0, 0, 0, 0)).getValue());
        assertThrows(NullPointerException.class, () -> new CardFileParser(bytes(0x6F, 0x0C, 0x85, 0x09, 1, 0x70, 1, 0x04, 0xB2, 0, 0, 0, 0, 0)).getValue());
    }

    @Test
    public void blobIsTaggedSevenWithTypeByteOne() throws Exception {
        byte[] payload = bytes(0xAA, 0xBB);
        byte[] encoded = new DerEncodedBlob(payload).encode();
        // Tag 87, length 3 for the type byte 01 plus the two payload bytes.
        assertArrayEquals(bytes(0x87, 0x03, 0x01, 0xAA, 0xBB), encoded);
        DerEncodedBlob parsed = new DerEncodedBlob();
        parsed.parse(encoded);
        assertArrayEquals(payload, parsed.getPayload());
    }

    @Test
    public void maskedBytesCompareOnlyTheMaskedBits() {
        MaskedBytes pattern = new MaskedBytes(bytes(0x80, 0x44, 0x00), bytes(0xFF, 0xFF, 0x00));
        // Only the last byte differs, and the pattern's mask leaves it out, so the two are equal.
        assertEquals(pattern, new MaskedBytes(bytes(0x80, 0x44, 0x17), new byte[0]));
        // 44 against 45 falls under the mask, so they differ.
        assertNotEquals(pattern, new MaskedBytes(bytes(0x80, 0x45, 0x00), bytes(0xFF, 0xFF, 0x00)));
        // A shorter value is never equal, even where the masked bytes match.
        assertNotEquals(pattern, new MaskedBytes(bytes(0x80, 0x44), bytes(0xFF, 0xFF)));
        assertEquals(994 + 994, new MaskedBytes(bytes(1, 2), bytes(1, 2)).hashCode());
    }
}
