/*
 * Holds a parsed DBC database in memory as a list of messages, each with its own list of signals,
 * both made through builders. A MessageBuilder creates a message whose signal list starts empty
 * and grows through addSignal. A SignalBuilder collects every field of a signal line, but a Signal
 * keeps only its name, factor, offset, length, byte order and start bit. Big-endian start bits are
 * remapped once, inside the Signal constructor.
 */
package com.dralelix.sdk.core.dbc;

import java.util.ArrayList;
import java.util.List;

/**
 * A complete DBC database
 *
 */
public class DbcDatabase {
    /**
     * Messages in the order they were added; getMessages returns this list itself, so changes made
     * through it change the database.
     */
    private List<Message> messages = new ArrayList<>();

    /**
     * Adds messages to the DBC database
     * @param message The DBC message to add to the database
     */
    public void addMessage(Message message) {
        messages.add(message);
    }

    public List<Message> getMessages() {
        return messages;
    }

    /**
     * In memory representation of a DBC message
     */
    public static class Message {
        private final String name;
        /**
         * Parsed by the reader as a decimal long from the first field after BO_.
         */
        private final long id;
        private final List<Signal> signals;

        public static class MessageBuilder {
            private String name;
            private long id;
            private int dlc;
            private String sender;
            /**
             * Handed to the built Message as is, so signals added to that message land in this
             * list, and building twice from one builder shares it.
             */
            private List<Signal> signals = new ArrayList<>();

            /**
             * Unset fields keep Java defaults: id 0, with name and sender null.
             */
            public Message build() {
                return new Message(this.name, this.id, this.dlc, this.sender, this.signals);
            }

            public MessageBuilder setDlc(int dlc) {
                this.dlc = dlc;
                return this;
            }

            public MessageBuilder setId(long id) {
                this.id = id;
                return this;
            }

            public MessageBuilder setName(String name) {
                this.name = name;
                return this;
            }

            public MessageBuilder setSender(String sender) {
                this.sender = sender;
                return this;
            }
        }

        Message(String name, long id, int dlc, String sender, List<Signal> signals) {
            this.name = name;
            this.id = id;
            this.signals = signals;
        }

        public String getName() {
            return name;
        }

        public long getId() {
            return id;
        }

        public List<Signal> getSignals() {
            return signals;
        }

        public void addSignal(Signal signal) {
            signals.add(signal);
        }
    }

    public static class Signal {
        private final String name;
        private final int startBit;
        private final double factor;
        private final double offset;
        private final int length;
        private final boolean littleEndian;

        public static class SignalBuilder {
            private String name;
            private int startBit;
            private int length;
            private boolean littleEndian;
            private boolean signed;
            private double factor;
            private double offset;
            private double minimum;
            private double maximum;
            private String unit;
            private String receivers;

            /**
             * Any setter not called leaves its Java default, so an unset factor builds a signal
             * whose factor is 0.0.
             */
            public Signal build() {
                return new Signal(this.name, this.startBit, this.length, this.littleEndian, this.signed, this.factor, this.offset, this.minimum, this.maximum, this.unit, this.receivers);
            }

            public SignalBuilder setFactor(double factor) {
                this.factor = factor;
                return this;
            }

            public SignalBuilder setLittleEndian(boolean littleEndian) {
                this.littleEndian = littleEndian;
                return this;
            }

            public SignalBuilder setSigned(boolean signed) {
                this.signed = signed;
                return this;
            }

            public SignalBuilder setMaximum(double maximum) {
                this.maximum = maximum;
                return this;
            }

            public SignalBuilder setMinimum(double minimum) {
                this.minimum = minimum;
                return this;
            }

            public SignalBuilder setName(String name) {
                this.name = name;
                return this;
            }

            public SignalBuilder setOffset(double offset) {
                this.offset = offset;
                return this;
            }

            public SignalBuilder setReceivers(String receivers) {
                this.receivers = receivers;
                return this;
            }

            public SignalBuilder setLength(int length) {
                this.length = length;
                return this;
            }

            public SignalBuilder setStartBit(int startBit) {
                this.startBit = startBit;
                return this;
            }

            public SignalBuilder setUnit(String unit) {
                this.unit = unit;
                return this;
            }
        }


        private Signal(String name, int startBit, int length, boolean littleEndian, boolean signed, double factor, double offset, double minimum, double maximum, String unit, String receivers) {
            this.name = name;
            this.factor = factor;
            this.offset = offset;
            this.length = length;
            // Length and byte order must be assigned before mapStartBit runs below, because it
            // reads both fields.
            this.littleEndian = littleEndian;
            // a big-endian start bit needs to be converted into little endian for byte shift calculation
            this.startBit = mapStartBit(startBit);
        }

        public String getName() {
            return name;
        }

        /**
         * The start bit, counted from the least significant bit for big-endian signals too.
         */
        public int getStartBit() {
            return startBit;
        }

        public double getFactor() {
            return factor;
        }

        public double getOffset() {
            return offset;
        }

        /**
         * Little-endian start bits pass through unchanged. For big-endian, realEndBitEndFirst is
         * the position of the signal's last bit, counted MSB-first from bit 7 of the start byte.
         * If the signal fits in that byte, the start bit moves down length-1 bits; otherwise it
         * becomes the last bit's index in the last byte. Example: start 55, length 8 gives 0+7=7,
         * so 55-8+1=48; start 7, length 16 gives 0+15=15, so 0+(7-7)+8=8.
         */
        private int mapStartBit(int startBit) {
            if(!this.littleEndian) {
                int realEndBitEndFirst = (7-(startBit%8)) + (this.length-1);
                if(realEndBitEndFirst<8) {
                    startBit = startBit - this.length + 1;
                } else {
                    startBit = startBit / 8 * 8 + (7 - (realEndBitEndFirst % 8)) + realEndBitEndFirst / 8 * 8;
                }
            }
            return startBit;
        }
    }
}
