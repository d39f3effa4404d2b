package card.command;

import de.tsenger.androsmex.CommandChannel;
import de.tsenger.androsmex.iso7816.command.exception.AuthenticationModeLockedException;
import encoding.DerException;
import errors.InvalidChecksumException;
import logging.Logger2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * Base class for ISO/IEC 7816 card commands.
 */

public abstract class CardCommand {

    /**
     * These fields build the APDU only when no prebuilt one is given, except that cla also gates
     * the 6C retry.
     */
    protected int cla, ins, p1, p2, le;
    protected String logTag = "Command";
    protected int statusWord;
    protected byte responseData[] = null;
    protected int sw2 = 0;
    protected String errorDescription = null;
    private CommandAPDU apdu = null;
    private final Logger2 logger;

    /**
     * The int only selects this overload for subclasses and is otherwise ignored.
     */
    CardCommand(CommandAPDU apdu, int ignored) {
        this(apdu);
    }

    public static CardCommand fromApdu(CommandAPDU apdu) {
        return new EmptyCommand(apdu);
    }

    public final byte[] getResponseData() {
        return responseData;
    }

    private CardCommand(CommandAPDU apdu) {
        this.apdu = apdu;
        logTag += ".CardCommands";
        logger = new Logger2(logTag);
    }

    /**
     * Sends the command APDU via the given resource to the card and receives the
     * corresponding response APDU.<br>
     * (ISO/IEC 7816 - Interindustry Command (Response) APDU Structure)
     * <ul>
     * <li>If the card reports remaining data (SW1 = '61'), a GET_RESPONSE command
     * is sent to receive it.</li>
     * </ul>
     *
     * @param channel the communication channel to use
     * @throws IOException                          if an error occurred while transmitting the
     *                                              data or if the card reports an error status
     */
    public final void send(CommandChannel channel) throws IOException, DerException {
        logger.log("sending command");

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        byte[] reqData = null;

        ResponseAPDU response;
        CommandAPDU cmd = apdu;
        // Builds the APDU from the fields only when none was given.
        if (apdu == null) {
            reqData = getData();
            cmd = new CommandAPDU(cla, ins, p1, p2, reqData, le);
        }
        response = channel.transmit(cmd);

        // Retry if wrong length is reported by the card
        if ((response.getSW1() == 0x6C) && (cla == 0x00)) {
            // SW1 0x6C means a wrong Le, and SW2 carries the right one, e.g. 6C 20 retries with Le
            // 0x20. With a prebuilt APDU the cla field stays 0, so the retry always applies.
            le = response.getSW2();
            // Retry with correct Le
            cmd = apdu == null ? new CommandAPDU(cla, ins, p1, p2, reqData, le) :
                    new CommandAPDU(apdu.getCLA(), apdu.getINS(), apdu.getP1(),
                            apdu.getP2(), apdu.getData(), le);
            response = channel.transmit(cmd);
        }

        // E.g. SW1 0x6A, SW2 0x82 give 0x6A82.
        statusWord = response.getSW1() << 8 | response.getSW2();
        sw2 = response.getSW2();

        String finalInformation = "SW response " + String.format("0x%04X", statusWord);
        try {
            // Runs before the generic table. A subclass may throw, or set errorDescription to skip
            // both the 0x9000 check and the table.
            checkStatus();
            if (errorDescription == null) {
                if (statusWord == 0x9000 || response.getSW1() == 0x61) {
                    // Responses which do not need further checks
                    errorDescription = "Normal operation. Operation successful";
                } else {
                    // Errors conditions
                    switch (statusWord) {
                        case 0x6283:
                            errorDescription = "Selected file invalidated";
                            break;
                        case 0x6300:
                            errorDescription = "No information given (NV-Ram changed)";
                            break;
                        case 0x6581:
                            errorDescription = "Memory failure";
                            break;
                        case 0x6688:
                            errorDescription = "Invalid checksum (proprietary)";
                            // These two statuses raise their own exception types instead of the
                            // IOException below.
                            throw new InvalidChecksumException();
                        case 0x6700:
                            errorDescription = "Wrong length (Lc and/or Le)";
                            break;
                        case 0x6882:
                            errorDescription = "Secure messaging not supported";
                            break;
                        case 0x6883:
                            errorDescription = "Last command of the chain expected";
                            break;
                        case 0x6884:
                            errorDescription = "Command chaining not supported";
                            break;
                        case 0x6982:
                            errorDescription = "Security status not satisfied";
                            break;
                        case 0x6983:
                            errorDescription = "Authentication method blocked";
                            throw new AuthenticationModeLockedException();
                        case 0x6984:
                            errorDescription = "Referenced data reversibly blocked (invalidated)";
                            break;
                        case 0x6985:
                            errorDescription = "Condition of use not satisfied";
                            break;
                        case 0x6986:
                            errorDescription = "Command not allowed (no current EF)";
                            break;
                        case 0x6987:
                            errorDescription = "Expected SM data objects missing (e.g. SM-key, SSC)";
                            break;
                        case 0x6988:
                            errorDescription = "SM data objects incorrect (e. g. wrong TLV-structure in command data)";
                            break;
                        case 0x6A80:
                            errorDescription = "Incorrect parameters in the data field";
                            break;
                        case 0x6A81:
                            errorDescription = "Function not supported";
                            break;
                        case 0x6A82:
                            errorDescription = "File or application not found";
                            break;
                        case 0x6A83:
                            errorDescription = "Record not found";
                            break;
                        case 0x6A84:
                            errorDescription = "There is insufficient memory space in record or file";
                            break;
                        case 0x6A85:
                            errorDescription = "Lc inconsistent with TLV structure";
                            break;
                        case 0x6A86:
                            errorDescription = "Incorrect P1 or P2 parameter";
                            break;
                        case 0x6A87:
                            errorDescription = "Lc inconsistent with P1-P2";
                            break;
                        case 0x6A88:
                            errorDescription = "Referenced data not found";
                            break;
                        case 0x6A89:
                            errorDescription = "File already exists";
                            break;
                        case 0x6A8A:
                            errorDescription = "DF name already exists";
                            break;
                        case 0x6B00:
                            errorDescription = "Wrong parameters P1-P2";
                            break;
                        case 0x6D00:
                            errorDescription = "Instruction (INS) not supported";
                            break;
                        case 0x6E00:
                            errorDescription = "Class (CLA) not supported";
                            break;
                        case 0x6F00:
                            errorDescription = "Command aborted – more exact diagnosis not possible (e.g., operating system error)";
                            break;

                        default:
                            errorDescription = "Error description not available";
                            break;

                    }
                    // E.g. "SW response 0x6A82 File or application not found".
                    throw new IOException(finalInformation + ((errorDescription == null) ? "" : (" " + errorDescription)));
                }
            }
        } finally {
            // logging
            logger.log(finalInformation + ((errorDescription == null) ? "" : (" " + errorDescription)));
        }

        // Write data to output
        byte[] resData = response.getData();
        // ResponseAPDU returns an empty array, not null, when there is no data.
        if (resData.length > 0) {
            baos.write(resData);
        }

        // Send GET RESPONSE and fetch rest of data from card, if
        // status word SW1 equals '61'
        if (response.getSW1() == 0x61) {
            // SW2 gives the number of bytes still waiting. The follow-up command runs the same
            // send logic.
            CardCommand getResp = new GetResponseCommand(response
                    .getSW2());
            getResp.send(channel);
            baos.write(getResp.responseData);
        }

        baos.close();
        resData = baos.toByteArray();
        // responseData stays null, not empty, when no bytes arrived.
        if (resData.length > 0) {
            responseData = resData;
        }
    }


    /**
     * Creates a new instance of <code>CardCommand</code> logged as "PSO".
     */
    protected CardCommand() {
        // Every header byte and Le are zero.
        this(0x00, 0x00, 0x00, 0x00, 0x00, "PSO");
    }

    /**
     * Creates a new instance of <code>CardCommand</code> with the given
     * parameters.
     *
     * @param ins value of the instruction parameter
     * @param p2  value of the p2 parameter
     */
    protected CardCommand(int ins, int p2, String logTag) {
        this(0x00, ins, 0x00, p2, 0x00, logTag);
    }

    /**
     * Creates a new instance of <code>CardCommand</code>
     *
     * @param cla value of the cla parameter
     */
    protected CardCommand(int cla) {
        // -122 is INS 0x86 as a signed byte
        this(cla, -122, 0x00, 0x00, 0x00, "GeneralAuthenticate");
    }

    /**
     * Creates a new instance of <code>CardCommand</code>.
     *
     * @param cla    value of the cla parameter
     * @param ins    value of the ins parameter
     * @param p1     value of the p1 parameter
     * @param p2     value of the p2 parameter
     * @param le     value of the expected length
     * @param logTag suffix of the logger tag
     */
    protected CardCommand(int cla, int ins, int p1, int p2, int le, String logTag) {
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
        this.le = le;
        // The tag becomes "Command.<logTag>".
        this.logTag += "." + logTag;
        logger = new Logger2(this.logTag);
    }

    /**
     * Consulted only when no prebuilt APDU exists. Null means no data field.
     */
    protected abstract byte[] getData() throws IOException;

    /**
     * Hook run before the generic status handling. See send.
     */
    protected abstract void checkStatus() throws IOException;

}
