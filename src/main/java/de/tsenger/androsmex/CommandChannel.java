package de.tsenger.androsmex;

import java.io.IOException;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/** Canal por el que se envian los comandos a la tarjeta. */
public interface CommandChannel {

    /** Sends a command APDU to the card and returns its response APDU. */
    ResponseAPDU transmit(CommandAPDU command) throws IOException;
}
