/*
 * Converts between raw bytes and per-property values for one unit. Incoming data is mapped by
 * identifier to a DraleLixProperty through getDraleLixPropertyForIdentifier and trimmed to the
 * property's payload length. It is then either decoded as a number (byte order, two's complement
 * sign, then the read formula) or kept as raw bytes, and the results are grouped into a map from
 * property to a list of values. decodeFrame splits a frame using slotDescriptors before that step,
 * and decodeRead and decodeReadResults handle replies to one read request. encodeWriteData goes
 * the other way, shaping a value's bytes to the write configuration and pairing them with the
 * write identifier.
 */
package com.dralelix.sdk.core;

import android.util.Pair;
import android.util.SparseArray;

import com.dralelix.sdk.util.ByteUtils;
import com.dralelix.sdk.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Translates raw data into property values and back, looking properties up by their identifiers.
 */
class DataTranslator {
    private DQUnit unit;
    /**
     * Each pair is a property identifier and its byte count, in frame order; decodeFrame returns
     * null while this is null.
     */
    ArrayList<IntPair> slotDescriptors;

    DataTranslator(DQUnit unit) {
        this.unit = unit;
    }

    /**
     * Starts from the read configuration's byte count; when the data type is 0 with a positive bit
     * length, that length is rounded up to whole bytes instead, e.g. len 12 gives 1 + 1 = 2 and
     * len 16 gives 2.
     */
    private int getPayloadLength(DraleLixProperty property) {
        int payloadLength = property.getReadHandler().payloadLength;
        JSONObject dataType = property.getDataType().json;
        if (dataType.optInt("type", -1) == 0) {
            int numBits = dataType.optInt("len", -1);
            if (numBits > 0) {
                payloadLength = (numBits / 8) + ((numBits % 8 == 0) ? 0 : 1);
            }
        }
        return payloadLength;
    }

    private HashMap<DraleLixProperty, List<DataValue>> decodeSparseData(SparseArray<byte[]> datas) {

        if(datas == null){
            Logger.warn("DQV2DataTranslator", "parseReceivedIDs() called with null datas");
            return null;
        }

        if (unit == null) {
            Logger.warn("DQV2DataTranslator", "getDQData() called with null DQUnit");
            return null;
        }

        // The unit's object must be registered in CoreRegistry.MAIN_INSTANCE, or the whole decode
        // returns null.
        if (CoreRegistry.MAIN_INSTANCE.getObject(unit.objectId) == null) {
            Logger.warn("DQV2DataTranslator", "Cannot find a DQObject for the passed DQUnit {}", unit.toString());
            return null;
        }

        HashMap<DraleLixProperty, List<DataValue>> ret = new HashMap<>();
        // Entries whose identifier has no property, whose property is not readable, or that lack a
        // read configuration are logged and skipped, so the result can hold fewer properties than
        // the input has entries.
        for (int i = 0; i < datas.size(); i++) {
            int pID = datas.keyAt(i);
            byte[] data = datas.get(pID);

            // get the property
            DraleLixProperty property = DraleLixProperty.getDraleLixPropertyForIdentifier(unit, (short)pID);
            if (property == null) {
                Logger.error("DQV2DataTranslator", "Cannot find a DraleLixProperty with read identifier {}", pID);
                continue;
            }

            if (!property.isReadable()) {
                Logger.error("DQV2DataTranslator", "DraleLixProperty {} is not readable! {}", property.getObjectId(), pID);
                continue;
            }

            PacketInfo readPropConf = property.getReadHandler();
            if (readPropConf == null) {
                Logger.error("DQV2DataTranslator", "Why the hell a readable DraleLixProperty doesn't contain a readPropConf???");
                continue;
            }

            // payloadLength 0 accepts any length. Longer data keeps only its last payloadLength bytes, e.g.
            // payloadLength 2 turns [a,b,c,d] into [c,d]. Shorter data is used as it is.
            if (!(readPropConf.payloadLength == 0
                || readPropConf.payloadLength == data.length)) {

                if (readPropConf.payloadLength <= data.length) {
                    Logger.debug("DQV2DataTranslator", "taking the less significant {} bytes", readPropConf.payloadLength);
                    data = ByteUtils.takeLast(data, readPropConf.payloadLength);
                }
            }

            DataValue value;

            // Only DQ_NUMBER is decoded to a number; every other case keeps the possibly trimmed
            // bytes.
            switch (property.getMinValue()) {
                case DQ_NUMBER:      // numeric property, converted to a double

                    long receivedNumber = 0;
                    JSONObject dataType = property.getDataType().json;

                    try {
                        // Endian 0 passes the bytes straight to bytesToLong and anything else
                        // reverses them first. A missing key ends the try with what has been
                        // decoded so far: 0 if endian is missing, the unsigned value if a later
                        // key is.
                        if(dataType.getInt("endian") == 0) // little endian
                        {
                            receivedNumber = DataValue.bytesToLong(data);
                        } else { // in big endian
                            receivedNumber = DataValue.bytesToLong(ByteUtils.reverse(data)); // swap bytes before converting
                        }

                        if(dataType.getInt("type") == 0 && dataType.getBoolean("isSigned")) {
                            int iBaseMagnitude = dataType.getInt("len");

                            // Two's complement: values above 2^(len-1) - 1 have 2^len subtracted,
                            // e.g. len 8 turns 200 into 200 - 256 = -56 and leaves 127 as it is.
                            if(receivedNumber > (Math.pow(2, iBaseMagnitude) / 2 - 1)) {
                                receivedNumber = receivedNumber - (long) Math.pow(2, iBaseMagnitude);
                            }
                        }
                    } catch (JSONException e){
                        e.printStackTrace();
                    }

                    // readPropConf.formula holds the formula text set by parsePropertyConfig.
                    value = new DataValue(FormulaEvaluator.evaluate(readPropConf.formula, receivedNumber));
                    break;
                default:
                    value = new DataValue(data);
                    break;
            }

            // Values for the same property collect in one list in input order.
            if (ret.get(property) == null) {
                ret.put(property, new ArrayList<DataValue>());
            }
            ret.get(property).add(value);
        }

        return ret;
    }

    /**
     * Like the numeric branch of decodeSparseData but without byte reordering: the bytes go to
     * bytesToLong as they are. A JSONException is printed and the unsigned value returned.
     */
    private long decodeSignedValue(DraleLixProperty property, byte[] data) {

        long receivedNumber = DataValue.bytesToLong(data);

        JSONObject dataType = property.getDataType().json;
        try {
            if (dataType.getInt("type") == 0 && dataType.getBoolean("isSigned")) {
                int iBaseMagnitude = dataType.getInt("len");

                if(receivedNumber > (Math.pow(2, iBaseMagnitude) / 2 - 1)) {
                    receivedNumber = receivedNumber - (long) Math.pow(2, iBaseMagnitude);
                }
            }
        } catch (JSONException e){
            e.printStackTrace();
        }
        return receivedNumber;
    }

    /**
     * Every chunk is looked up with the same readRequestID, so all values for it land in one list
     * in input order; an empty list gives an empty map.
     */
    Map<DraleLixProperty, List<DataValue>> decodeReadResults(List<byte[]> datas, int readRequestID) {

        if(datas == null){
            Logger.warn("DQV2DataTranslator", "parseReceivedIDs() called with null datas");
            return null;
        }

        if (unit == null) {
            Logger.warn("DQV2DataTranslator", "getDQData() called with null DQUnit");
            return null;
        }

        if (CoreRegistry.MAIN_INSTANCE.getObject(unit.objectId) == null) {
            Logger.warn("DQV2DataTranslator", "Cannot find a DQObject for the passed DQUnit {}", unit.toString());
            return null;
        }

        HashMap<DraleLixProperty, List<DataValue>> ret = new HashMap<>();

        for (byte[] data : datas) {
            // get the property
            DraleLixProperty property = DraleLixProperty.getDraleLixPropertyForIdentifier(unit, (short)readRequestID);
            if (property == null) {
                Logger.error("DQV2DataTranslator", "Cannot find a DraleLixProperty with read identifier {}", readRequestID);
                continue;
            }

            if (!property.isReadable()) {
                Logger.error("DQV2DataTranslator", "DraleLixProperty {} is not readable! {}", property.getObjectId(), readRequestID);
                continue;
            }

            PacketInfo readPropConf = property.getReadHandler();
            if (readPropConf == null) {
                Logger.error("DQV2DataTranslator", "Why the hell a readable DraleLixProperty doesn't contain a readPropConf???");
                continue;
            }

            // Longer data keeps only its last payload-length bytes, as in decodeSparseData.
            int payloadLength = getPayloadLength(property);
            // Uses getPayloadLength, so a bit length overrides the configured count: len 12 with 3
            // bytes keeps the last 2. Shorter data is kept whole.
            if (payloadLength > 0 && payloadLength < data.length) {
                data = ByteUtils.takeLast(data, payloadLength);
            }

            DataValue value;
            switch (property.getMinValue()) {
                case DQ_NUMBER:      // numeric property, converted to a double
                    // Empty data skips numeric decoding, and the switch falls into default, giving
                    // a value holding the empty array.
                    if(data.length > 0) {

                        long receivedNumber = decodeSignedValue(property, data);

                        value = new DataValue(FormulaEvaluator.evaluate(readPropConf.formula, receivedNumber));
                        break;
                    }
                    // empty data falls through to the raw value
                default:
                    value = new DataValue(data);
                    break;
            }

            if (ret.get(property) == null) {
                ret.put(property, new ArrayList<DataValue>());
            }
            ret.get(property).add(value);
        }

        return ret;
    }

    Map<DraleLixProperty, List<DataValue>> decodeRead(byte[] data, int readRequestID) {
        // Wraps the single array as a one-element list.
        return decodeReadResults(Arrays.asList(data), readRequestID);
    }

    /**
     * Returns the write identifier with the shaped bytes, or null when entry or p is null, the
     * unit is offline, the property is not writable or has no write configuration, or the value
     * has no bytes. p must be a DraleLixProperty, since the cast throws otherwise.
     */
    Pair<Integer, byte[]> encodeWriteData(DataValue entry, DqProperty p) {
        if (entry == null || p == null) {
            Logger.error(2, "DQV2DataTranslator", "getData error");
            return null;
        }

        if (!p.isUnitOnline()) {
            Logger.warn(2, "DQV2DataTranslator", "DQProperty {} not available",
                    p.getObjectId());
            return null;
        }

        // get propConf
        DraleLixProperty prop = (DraleLixProperty) p;

        PacketInfo writePropConf = prop.getWriteHandler();
        if (!p.isWritable() || writePropConf == null) {
            Logger.info(2, "DQV2DataTranslator", "Trying to write a non-writable DQProperty: {}",
                    p.getObjectId());
            return null;
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();

        byte[] rawData = entry.getBytes();

        if (rawData == null || rawData.length == 0) {
            Logger.info(2, "DQV2DataTranslator", "Unable to get raw data from DQData");
            return null;
        }

        // A positive payloadLength fixes the size per kind; payloadLength 0 sends the raw bytes unchanged.
        if(writePropConf.payloadLength > 0) {
            byte[] data;
            switch (writePropConf.kind) {
                // Every byte repeats rawData[0]. For example payloadLength 4 and raw [1] give [1,1,1,1].
                case DQ_BOOLEAN:
                    // expand to expected size
                    data = new byte[writePropConf.payloadLength];
                    Arrays.fill(data, rawData[0]);
                    break;
                // Arrays.copyOf pads with zero bytes or cuts at the end. For example "ab" with
                // payloadLength 4 gives [a,b,0,0].
                case DQ_STRING:
                    // truncated or padded to the configured number of bytes
                    data = Arrays.copyOf(rawData, writePropConf.payloadLength);
                    break;
                case DQ_RAW:
                    // Just send the rawData!
                    data = Arrays.copyOf(rawData, rawData.length);
                    break;
                default:
                    // Longer input keeps its last payloadLength bytes, e.g. 4 bytes with payloadLength 2 keep
                    // bytes 2 and 3. Shorter input is copied as is, without padding.
                    int dif = rawData.length - writePropConf.payloadLength;
                    if (dif > 0) {
                        data = new byte[writePropConf.payloadLength];
                        System.arraycopy(rawData, dif, data, 0, writePropConf.payloadLength);
                    } else {
                        data = new byte[rawData.length];
                        System.arraycopy(rawData, 0, data, 0, rawData.length);
                    }
            }

            try {
                output.write(data);
            } catch (IOException e) {
                Logger.error(2, "DQV2DataTranslator", e.getMessage());
                return null;
            }
        } else {
            try {
                output.write(rawData);
            } catch (IOException e) {
                Logger.error(2, "DQV2DataTranslator", e.getMessage());
                return null;
            }
        }

        // The identifier is cast to int for the pair key.
        return new Pair<Integer, byte[]>((int)writePropConf.identifier, output.toByteArray());
    }

    /**
     * Byte 0 of the frame is skipped and slots are read back to back from index 1, e.g.
     * descriptors (5,2),(7,1) give id 5 bytes 1-2 and id 7 byte 3. A frame shorter than the slots
     * is zero-padded by copyOfRange, which throws once a slot starts past its end; a repeated id
     * keeps only its last slot.
     */
    HashMap<DraleLixProperty, List<DataValue>> decodeFrame(byte[] frame) {
        if(frame == null || slotDescriptors == null){
            return null;

        }
        SparseArray<byte[]> datas = new SparseArray<>();
        int index = 1;
        for(IntPair pair : slotDescriptors){
            datas.put(pair.first, Arrays.copyOfRange(frame, index, index + pair.second));
            index += pair.second;
        }
        return decodeSparseData(datas);
    }
}
