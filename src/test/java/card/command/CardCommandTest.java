/*
 * Tests CardCommand, DerCommand and Arithmetic against a fake CommandChannel that records each
 * APDU in sent and answers from a queue that answer fills. Each test queues the card's responses
 * first, runs a command, then checks the returned data and the APDUs sent. The cases cover the 6C
 * retry, fetching remaining bytes with GET RESPONSE after 61, the mapping of status words to
 * exceptions, and the chaining class byte of DerCommand.
 */
package card.command;

import static org.junit.Assert.*;

import de.tsenger.androsmex.CommandChannel;
import de.tsenger.androsmex.iso7816.command.exception.AuthenticationModeLockedException;
import errors.InvalidChecksumException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.bouncycastle.asn1.DEROctetString;
import org.junit.Test;

/** Card commands over a channel that answers the given responses in turn. */
public class CardCommandTest {

    private final List<CommandAPDU> sent = new ArrayList<>();
    private final ArrayDeque<ResponseAPDU> answers = new ArrayDeque<>();
    /**
     * poll returns null once the queue is empty, so a test that queues too few answers hands null
     * to the command.
     */
    private final CommandChannel channel = command -> {
        sent.add(command);
        return answers.poll();
    };

    /**
     * Takes ints so that bytes above 0x7F can be written without casts; the last two values are
     * the status word.
     */
    private void answer(int... bytes) {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
        answers.add(new ResponseAPDU(b));
    }

    private byte[] send(CardCommand command) throws Exception {
        command.send(channel);
        return command.getResponseData();
    }

    /**
     * READ BINARY (INS B0) with Le 0x10.
     */
    private static final CommandAPDU READ = new CommandAPDU(0x00, 0xB0, 0, 0, 0x10);

    @Test
    public void sendReturnsTheCardsData() throws Exception {
        answer(0xAA, 0xBB, 0x90, 0x00);
        assertArrayEquals(new byte[] {(byte) 0xAA, (byte) 0xBB}, send(CardCommand.fromApdu(READ)));
        assertEquals(READ, sent.get(0));
        answer(0x90, 0x00);
        // A 9000 answer with no data gives null, not an empty array.
        assertNull(send(CardCommand.fromApdu(READ)));
    }

    @Test
    public void wrongLengthIsRetriedWithTheCardsLe() throws Exception {
        // 6C02 means the card wants Le 2; the command is sent again with Le 2 and returns the data
        // of the second answer.
        answer(0x6C, 0x02);
        answer(0x01, 0x02, 0x90, 0x00);
        assertArrayEquals(new byte[] {1, 2}, send(CardCommand.fromApdu(READ)));
        assertEquals(new CommandAPDU(0x00, 0xB0, 0, 0, 2), sent.get(1));
    }

    @Test
    public void remainingBytesAreFetchedWithGetResponse() throws Exception {
        // Data 01 with 6102 leads to GET RESPONSE with Le 2. That returns 02 03 with 6100, whose
        // 00 asks for 256 bytes next. The last answer brings 256 zero bytes and 9000, so the total
        // is 1 + 2 + 256 = 259 bytes, starting 1, 2, 3, 0.
        answer(0x01, 0x61, 0x02);
        answer(0x02, 0x03, 0x61, 0x00);
        byte[] last = new byte[258];
        last[256] = (byte) 0x90;
        answers.add(new ResponseAPDU(last));
        // SELECT (INS A4) with Le 256.
        byte[] data = send(CardCommand.fromApdu(new CommandAPDU(0x00, 0xA4, 0, 0, new byte[] {0x70, 0x01}, 256)));
        assertEquals(259, data.length);
        assertArrayEquals(new byte[] {1, 2, 3, 0}, Arrays.copyOf(data, 4));
        assertEquals(new CommandAPDU(0x00, 0xC0, 0, 0, 2), sent.get(1));
        assertEquals(new CommandAPDU(0x00, 0xC0, 0, 0, 256), sent.get(2));
    }

    @Test
    public void errorWordsGiveTheTablesExceptions() throws Exception {
        answer(0x6A, 0x82);
        try {
            send(CardCommand.fromApdu(READ));
            fail();
        } catch (IOException e) {
            assertEquals("SW response 0x6A82 File or application not found", e.getMessage());
        }
        answer(0x69, 0x83);
        // 6983 and 6688 get their own exception types, while 63C2 gives a plain IOException.
        assertThrows(AuthenticationModeLockedException.class, () -> send(CardCommand.fromApdu(READ)));
        answer(0x66, 0x88);
        assertThrows(InvalidChecksumException.class, () -> send(CardCommand.fromApdu(READ)));
        answer(0x63, 0xC2);
        assertThrows(IOException.class, () -> send(CardCommand.fromApdu(READ)));
    }

    @Test
    public void derCommandIsGeneralAuthenticateWithDerData() throws Exception {
        DEROctetString der = new DEROctetString(new byte[] {5, 6});
        answer(0x7C, 0x00, 0x90, 0x00);
        // CLA 10 has the chaining bit set, INS 86 is GENERAL AUTHENTICATE, and the data is the DER
        // encoding 04 02 05 06.
        assertArrayEquals(new byte[] {0x7C, 0}, send(new DerCommand(true, der)));
        assertEquals(new CommandAPDU(0x10, 0x86, 0, 0, der.getEncoded()), sent.get(0));
        // Chaining CLA: no 6C retry, the word goes to the table.
        answer(0x6C, 0x02);
        assertThrows(IOException.class, () -> send(new DerCommand(true, der)));
        // Two APDUs in total, so a chained command is not resent after 6C.
        assertEquals(2, sent.size());
        answer(0x69, 0x84);
        IOException e = assertThrows(IOException.class, () -> send(new DerCommand(false, der)));
        assertEquals("Reference data not usable. The password is deactivated", e.getMessage());
        // With false the class byte is 00, without the chaining bit.
        assertEquals(0x00, sent.get(2).getCLA());
    }

    @Test
    public void decrementStopsAtZero() {
        assertEquals(4, Arithmetic.decrement(5));
        // Instead of returning a negative count, decrement at zero throws, and the test pins that
        // to NullPointerException.
        assertThrows(NullPointerException.class, () -> Arithmetic.decrement(0));
    }
}
