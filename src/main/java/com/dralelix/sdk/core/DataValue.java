/*
 * Holds one value in four derived forms (text, bytes, number and flag), all computed from
 * whichever of a double, a String or a byte array was passed, plus the creation time in
 * milliseconds. Conversions go through the static helpers, so the forms can disagree. equals
 * compares the four forms but ignores the timestamp.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.util.Logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Objects;

public class DataValue
{
    private String text;
    private byte[] bytes;
    private double number;
    private long timestamp;
    private boolean flag;

    private DataValue()
    {
        this.text = null;
        this.bytes = null;
        this.number = 0;
        this.flag = false;
        this.timestamp = System.currentTimeMillis();
    }

    public DataValue(double number)
    {
        this.text = doubleToString(number);
        // The byte form uses the truncated long, so 3.7 gives text "3.7" but eight big-endian
        // bytes for 3.
        this.bytes = longToBytes((long) number);
        this.number = number;
        this.flag = isNonZero(number);
        this.timestamp = System.currentTimeMillis();
    }

    public DataValue(String text)
    {
        this.text = text;
        this.bytes = stringToBytes(text);
        // Text that is not a decimal number, such as "on", yields 0 and a debug log rather than an
        // exception.
        this.number = parseNumber(text);
        this.flag = isTrueString(text);
        this.timestamp = System.currentTimeMillis();
    }

    public DataValue(byte[] bytes)
    {
        this.text = bytesToString(bytes);
        this.bytes = bytes.clone();
        this.number = bytesToLong(bytes);
        this.flag = isTrueBytes(bytes);
        this.timestamp = System.currentTimeMillis();
    }

    static boolean isNonZero(double number)
    {
        return number != 0;
    }

    static boolean isTrueBytes(byte bytes[])
    {
        return bytesToLong(bytes) != 0;
    }

    /**
     * False only for null, for "no" or "false" in any letter case, and for exactly "0"; "0.0" or
     * an empty string count as true.
     */
    static boolean isTrueString(String str)
    {
        return str != null && !str.toLowerCase().equals("no") && !str.toLowerCase().equals("false") && !str.equals("0");
    }

    static double parseNumber(String text){
        double number = 0;
        if(text != null) {
            try {
                number = Double.parseDouble(text);
            } catch (NumberFormatException e) {
                Logger.debug("DQData", "Cannot parse string \"{}\" as double", text);
            }
        }
        return number;
    }

    /**
     * Left-pads with zeros to eight bytes and reads a big-endian long, so {0x01, 0x00} gives 256;
     * inputs longer than eight bytes give 0.
     */
    static long bytesToLong(byte[] bytes)
    {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        if(bytes.length > 8){
            return 0;
        }
        buffer.put((new byte[8-bytes.length]));
        buffer.put(bytes);
        ((Buffer) buffer).position(0);
        return buffer.getLong();
    }

    static byte[] longToBytes(long value)
    {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(ByteOrder.BIG_ENDIAN);
        return buffer.putLong(value).array();
    }

    static byte[] stringToBytes(String text)
    {
        if (text != null) {
            // Encodes with the platform default charset, the same one bytesToString decodes with.
            return text.getBytes();
        }
        return null;
    }

    static String doubleToString(Double value)
    {
        if (value != null) {
            return "" + value;
        }
        return null;
    }

    static String bytesToString(final byte[] bytes)
    {
        return new String(bytes);
    }

    public boolean getFlag()
    {
        return flag;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(!(obj instanceof DataValue)){
            return false;
        }
        DataValue data = (DataValue) obj;
        return this.number == data.number && Objects.equals(this.text, data.text) && Arrays.equals(this.bytes, data.bytes) && this.flag == data.flag;
    }

    public double getNumber()
    {
        return this.number;
    }

    public byte[] getBytes()
    {
        return this.bytes;
    }

    public String getText()
    {
        return this.text;
    }

    public long getTimestamp() { return this.timestamp; }

    @Override
    public String toString()
    {
        return this.text;
    }
}
