/*
 * Stand-in for a PC/SC reader holding the SoftCard: a javax.smartcardio provider serving
 * TerminalFactory "PC/SC" with one terminal. It speaks T=0: an answer with data to a command with
 * data comes as 61xx, fetched with GET RESPONSE; a wrong Le gets 6Cxx. SoftPcsc.install() puts the
 * provider first, so TerminalFactory.getInstance("PC/SC", null) reaches it.
 */
package softcard;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactorySpi;

public final class SoftPcsc extends Provider {

    public SoftPcsc() {
        super("SoftPcsc", 1.0, "PC/SC reader holding the SoftCard");
        put("TerminalFactory.PC/SC", Factory.class.getName());
    }

    public static synchronized void install() {
        // A provider left by another class loader (another Robolectric sandbox) sees another SoftCard.
        if (!(Security.getProvider("SoftPcsc") instanceof SoftPcsc)) {
            Security.removeProvider("SoftPcsc");
            Security.insertProviderAt(new SoftPcsc(), 1);
        }
    }

    public static final class Factory extends TerminalFactorySpi {
        public Factory(Object parameter) {
        }

        @Override
        protected CardTerminals engineTerminals() {
            return new CardTerminals() {
                @Override
                public List<CardTerminal> list(State state) {
                    boolean present = SoftCard.current() != null && SoftCard.current().isInField();
                    // CARD_INSERTION and CARD_REMOVAL act like CARD_ABSENT here, listing the
                    // terminal whenever no card is in the field. In javax.smartcardio they list
                    // terminals whose card changed since the last waitForChange.
                    boolean wanted = state == State.ALL || (state == State.CARD_PRESENT) == present;
                    return wanted ? Collections.singletonList(TERMINAL) : Collections.emptyList();
                }

                @Override
                public boolean waitForChange(long timeout) {
                    // Returns false at once, as if timed out; the library's waitForChange blocks
                    // until a card change or the timeout.
                    return false;
                }
            };
        }
    }

    private static final CardTerminal TERMINAL = new CardTerminal() {
        @Override
        public String getName() {
            return "SoftCard PC/SC reader";
        }

        @Override
        public Card connect(String protocol) throws CardException {
            SoftCard card = SoftCard.current();
            if (card == null || !card.isInField()) {
                throw new CardNotPresentException("No card present");
            }
            return new T0Card(card);
        }

        @Override
        public boolean isCardPresent() {
            return SoftCard.current() != null && SoftCard.current().isInField();
        }

        @Override
        public boolean waitForCardPresent(long timeout) {
            // Both waits answer at once from the present state instead of blocking for up to the
            // timeout.
            return isCardPresent();
        }

        @Override
        public boolean waitForCardAbsent(long timeout) {
            return !isCardPresent();
        }
    };

    private static final class T0Card extends Card {
        private final SoftCard card;
        private byte[] pending;

        T0Card(SoftCard card) {
            this.card = card;
        }

        ResponseAPDU transmit(CommandAPDU command) throws CardException {
            try {
                if (command.getINS() == 0xC0) {
                    if (pending == null) {
                        return sw(0x6985);
                    }
                    byte[] data = Arrays.copyOf(pending, Math.min(pending.length, command.getNe()) + 2);
                    pending = Arrays.copyOfRange(pending, data.length - 2, pending.length);
                    int rest = pending.length;
                    data[data.length - 2] = (byte) (rest == 0 ? 0x90 : 0x61);
                    data[data.length - 1] = (byte) (rest == 0 ? 0 : rest);
                    pending = rest == 0 ? null : pending;
                    return new ResponseAPDU(data);
                }
                pending = null;
                byte[] answer = card.transmit(command.getBytes());
                int length = answer.length - 2;
                // Here 61xx and 6Cxx reach the caller, who must send GET RESPONSE or resend with
                // the given Le. javax.smartcardio expects CardChannel.transmit to handle these T=0
                // replies itself.
                if (length > 0 && command.getNc() > 0) {
                    pending = Arrays.copyOf(answer, length);
                    return sw(0x6100 | length & 0xFF);
                }
                if (length > 0 && command.getNe() != length) {
                    return sw(0x6C00 | length & 0xFF);
                }
                return new ResponseAPDU(answer);
            } catch (IOException e) {
                throw new CardException("Card removed", e);
            }
        }

        private static ResponseAPDU sw(int sw) {
            return new ResponseAPDU(new byte[] {(byte) (sw >> 8), (byte) sw});
        }

        @Override
        public ATR getATR() {
            return new ATR(card.getAtr());
        }

        @Override
        public String getProtocol() {
            return "T=0";
        }

        @Override
        public CardChannel getBasicChannel() {
            return new CardChannel() {
                @Override
                public Card getCard() {
                    return T0Card.this;
                }

                @Override
                public int getChannelNumber() {
                    return 0;
                }

                @Override
                public ResponseAPDU transmit(CommandAPDU command) throws CardException {
                    return T0Card.this.transmit(command);
                }

                @Override
                public int transmit(ByteBuffer command, ByteBuffer response) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public void close() {
                }
            };
        }

        @Override
        public CardChannel openLogicalChannel() throws CardException {
            throw new CardException("Only the basic channel");
        }

        @Override
        public void beginExclusive() {
        }

        @Override
        public void endExclusive() {
        }

        @Override
        public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
            throw new CardException("No control commands");
        }

        @Override
        public void disconnect(boolean reset) {
        }
    }
}
