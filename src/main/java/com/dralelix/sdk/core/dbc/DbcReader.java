/*
 * Parses DBC text line by line into a DbcDatabase, reading only BO_ message lines and SG_ signal
 * lines and skipping everything else. Each BO_ line starts a new current message and stores the
 * previous one. Each SG_ line builds a signal and appends it to the current message, and the last
 * message is stored after the loop. A read failure is logged and yields null rather than a partial
 * database.
 */
package com.dralelix.sdk.core.dbc;

import com.dralelix.sdk.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Able to parse DBC files
 */
public class DbcReader {

    /**
     * Reads an input stream and returns a DBC database.
     * @param inputStream The input stream with the DBC content
     * @return A DBC database including messages and their signals
     */
    public static DbcDatabase read(InputStream inputStream) {
        // Decodes with the platform's default charset, since none is given.
        InputStreamReader input = new InputStreamReader(inputStream);
        BufferedReader reader = new BufferedReader(input);
        return parseLines(reader);
    }

    private static DbcDatabase parseLines(BufferedReader reader) {
        DbcDatabase dbcDatabase = new DbcDatabase();
        try {
            // Groups are id, name, dlc and sender; because of ' *', the colon may follow the name
            // directly.
            Pattern pattern = Pattern.compile("^BO\\_ (\\w+) (\\w+) *: (\\w+) (\\w+)");
            //  SG_ Ambient_Temperature : 55|8@0+ (0.25,-40) [0|125] "\xb0C"  Vector__XXX
            Pattern signalRegex = Pattern.compile("^SG\\_ (\\w+) : (\\d+)\\|(\\d+)@(\\d+)([\\+|\\-]) \\(([0-9.+\\-eE]+),([0-9.+\\-eE]+)\\) \\[([0-9.+\\-eE]+)\\|([0-9.+\\-eE]+)\\] \\\"(.*)\\\" (.*)");
            DbcDatabase.Message curMsg = null;
            String line;

            while((line=reader.readLine()) != null) {
                // Trimmed first so that indented SG_ lines still pass startsWith and the patterns
                // anchored with ^.
                line = line.trim();
                if (line.startsWith("BO_ ")) {
                    // BO_ <id> <name>: <dlc> <sender>
                    final Matcher matcher = pattern.matcher(line);
                    // A BO_ line that does not match is skipped and the current message stays
                    // open, so the signals after it join that message. A non-numeric id or dlc
                    // makes valueOf throw NumberFormatException, which is not caught here.
                    if (matcher.find()) {
                        if(curMsg != null) {
                            dbcDatabase.addMessage(curMsg);
                        }
                        DbcDatabase.Message.MessageBuilder messageBuilder = new DbcDatabase.Message.MessageBuilder();
                        messageBuilder.setId(Long.valueOf(matcher.group(1)));
                        messageBuilder.setName(matcher.group(2));
                        messageBuilder.setDlc(Integer.valueOf(matcher.group(3)));
                        messageBuilder.setSender(matcher.group(4));

                        curMsg = messageBuilder.build();
                    }
                } else if (line.startsWith("SG_ ")) {
                    // Ambient_Temperature : 55|8@0+ (0.25,-40) [0|125] "\xb0C"  Vector__XXX
                    // <name> : <startBit>|<bit_len>@<byte order><signed> (<factor>,<bias>) [<minimum>|<maximum>] "<unit>" <Receiving Node>{,<Receiving Node>}
                    final Matcher matcher = signalRegex.matcher(line);
                    if (matcher.find()) {
                        DbcDatabase.Signal.SignalBuilder signalBuilder = new DbcDatabase.Signal.SignalBuilder();
                        signalBuilder.setName(matcher.group(1));
                        signalBuilder.setStartBit(Integer.valueOf(matcher.group(2)));
                        signalBuilder.setLength(Integer.valueOf(matcher.group(3)));
                        // Byte-order digit 1 means little endian; any other digit, such as the 0
                        // in the sample line, means big endian.
                        signalBuilder.setLittleEndian(Integer.valueOf(matcher.group(4)) == 1);
                        signalBuilder.setSigned(matcher.group(5).equals("-"));
                        signalBuilder.setFactor(Double.valueOf(matcher.group(6)));
                        signalBuilder.setOffset(Double.valueOf(matcher.group(7)));
                        signalBuilder.setMinimum(Double.valueOf(matcher.group(8)));
                        signalBuilder.setMaximum(Double.valueOf(matcher.group(9)));
                        signalBuilder.setUnit(matcher.group(10));
                        signalBuilder.setReceivers(matcher.group(11));

                        DbcDatabase.Signal signal = signalBuilder.build();
                        // Signals that come before the first matched BO_ line have no message and
                        // are dropped.
                        if(curMsg != null) {
                            curMsg.addSignal(signal);
                        }
                    }
                }
            }
            // Without this step the last message in the file would never be stored, since only a
            // following BO_ line stores one.
            if(curMsg != null) {
                dbcDatabase.addMessage(curMsg);
            }

            return dbcDatabase;
        } catch (IOException e) {
            Logger.error("DbcReader", e.getMessage());
            return null;
        }
    }
}
