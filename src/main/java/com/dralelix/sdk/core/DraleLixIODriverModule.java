/*
 * Turns raw bytes from each unit into property values, and property requests into outgoing
 * packets. onData appends to a per-unit ring buffer, cuts out complete packets with the protocol
 * parser, hands ACKs to PacketSender, answers encrypted packets, and reports decoded payloads as
 * one map per packet through the inherited listener's onValueMap. readProperties and
 * subscribeProperties build read or subscribe packets from read identifiers and queue them with
 * PacketSender. A unit's configuration comes from a setting cached under "DQObject-" plus its
 * unitId or, failing that, a ConfigRequest, and is announced through listener.onItems.
 */
package com.dralelix.sdk.core;

import android.util.SparseArray;

import com.dralelix.sdk.util.ByteUtils;
import com.dralelix.sdk.util.Logger;
import com.dralelix.sdk.util.HexUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

class DraleLixIODriverModule extends DriverModule implements SessionListener {

    // The protocol parser
    private DraleLixIOProtocolParser protocolParser;
    // The receive buffers for each unit
    private ConcurrentMap<DQUnit, ByteRingBuffer> receiveBuffers;
    // Last time data was received for each unit
    private Map<DQUnit, Long> lastReceivedTimes;

    public DraleLixIODriverModule() {
        this.protocolParser = new DraleLixIOProtocolParser();
        this.receiveBuffers = new ConcurrentHashMap<>();
        this.lastReceivedTimes = new HashMap<>();
    }

    /**
     * True only for a non-null property whose unit is online, that reports readable and has a read
     * PacketInfo; a property that is not a DraleLixProperty fails through the caught
     * ClassCastException. Each rejection is logged.
     */
    private boolean checkReadable(DqProperty prop) {
        if (prop == null) {
            Logger.error("DraleLixIODriverModule", "checkDraleLixPropertyReadness() on null DQProperty");
            return false;
        }

        if (!prop.isUnitOnline()) {
            Logger.info("DraleLixIODriverModule", "DQProperty {} not available", prop.getObjectId());
            return false;
        }

        try {
            PacketInfo conf = ((DraleLixProperty) prop).getReadHandler();
            if (prop.isReadable() && conf != null) {
                return true;
            } else {
                Logger.warn("DraleLixIODriverModule", "DQProperty {} is not readable", prop.getObjectId());
                return false;
            }
        } catch (ClassCastException e) {
            Logger.error("DraleLixIODriverModule", "The DQProperty is not an instance of DraleLixProperty");
            return false;
        }
    }

    /**
     * Returns one read identifier per property in iteration order, or null for a null collection
     * or when any single property fails checkReadable, so one bad property rejects the whole
     * batch. An empty collection yields an empty array, not null.
     */
    private short[] collectReadIds(Collection<? extends DqProperty> props) {
        if (props == null) {
            Logger.error("DraleLixIODriverModule", "readProperties() called with empty properties list");
            return null;
        } else {
            short[] rids = new short[props.size()];
            int found = 0;

            DqProperty p;
            // found advances in the loop update, so each identifier is stored at the index of its
            // property.
            for (Iterator i = props.iterator(); i.hasNext(); ++found) {
                p = (DqProperty) i.next();
                if (!this.checkReadable(p)) {
                    Logger.error("DraleLixIODriverModule", "Cannot use DQProperty {} for reading", p.getObjectId());
                    return null;
                }

                rids[found] = ((DraleLixProperty) p).getReadHandler().identifier;
            }

            return rids;
        }
    }

    /**
     * Converts read identifier to raw payloads into DqProperty to DataValue lists for the unit's
     * DqObject and delivers them in one onValueMap call. Payloads with an unknown identifier, an
     * unreadable property or no read handler are logged and skipped while the rest are still
     * delivered, so the map can be empty.
     */
    private void parseReceivedData(SparseArray<List<byte[]>> readIdToData, DQUnit dqUnit) {
        if (readIdToData == null) {
            Logger.error("DraleLixIODriverModule", "parseReceivedIDs() called with null data");
        } else if (dqUnit == null) {
            Logger.error("DraleLixIODriverModule", "parseReceivedIDs() called with null DQUnit");
        } else {
            DqObject dqObject = CoreRegistry.MAIN_INSTANCE.getObject(dqUnit.objectId);
            if (dqObject == null) {
                Logger.error("DraleLixIODriverModule", "Cannot find a DQObject for the passed DQUnit {}", dqUnit.toString());
            } else {
                Map<DqProperty, List<DataValue>> values = new HashMap();

                // SparseArray is walked by index, with keyAt giving each read identifier.
                for (int i = 0; i < readIdToData.size(); ++i) {
                    int key = readIdToData.keyAt(i);
                    List<byte[]> dataArray = readIdToData.get(key);
                    Iterator dataIterator = dataArray.iterator();

                    while (dataIterator.hasNext()) {
                        byte[] data = (byte[]) dataIterator.next();
                        // The SparseArray key is narrowed back to short to match the identifiers
                        // produced by collectReadIds.
                        DraleLixProperty property = DraleLixProperty.getDraleLixPropertyForIdentifier(dqUnit, (short) key);
                        if (property == null) {
                            Logger.error("DraleLixIODriverModule", "Cannot find a DraleLixProperty with read identifier {}", key);
                        } else if (!property.isReadable()) {
                            Logger.error("DraleLixIODriverModule", "DraleLixProperty {} is not readable! {}", property.getObjectId(), key);
                        } else {
                            PacketInfo readPropConf = property.getReadHandler();
                            if (readPropConf == null) {
                                Logger.error("DraleLixIODriverModule", "Why the hell a readable DraleLixProperty doesn't contain a readPropConf???");
                            } else {
                                // A payloadLength of 0 disables the size check. For longer data
                                // takeLast keeps the trailing expectedSize bytes, e.g.
                                // payloadLength 2 with 4 received bytes keeps the last 2.
                                int expectedSize = readPropConf.payloadLength;
                                if (expectedSize != 0 && expectedSize != data.length) {
                                    Logger.info("DraleLixIODriverModule", "Received data has size {} but readPropConf reports {}", data.length, readPropConf.payloadLength);
                                    if (expectedSize > data.length) {
                                        Logger.info("DraleLixIODriverModule", "filling to {} bytes with leading 0x00", expectedSize);
                                    } else {
                                        Logger.info("DraleLixIODriverModule", "taking the less significant {} bytes", expectedSize);
                                        data = ByteUtils.takeLast(data, readPropConf.payloadLength);
                                    }
                                }

                                Object value;
                                // When getMinValue returns DQ_NUMBER, the bytes become a long and
                                // pass through FormulaEvaluator with the handler's formula; any
                                // other result wraps the raw bytes.
                                switch (property.getMinValue()) {
                                    case DQ_NUMBER:
                                        long v = DataValue.bytesToLong(data);
                                        value = new DataValue(FormulaEvaluator.evaluate(readPropConf.formula, v));
                                        break;
                                    default:
                                        value = new DataValue(data);
                                }

                                // Lists are created on first use, so several payloads for one
                                // property accumulate in arrival order.
                                if (values.get(property) == null) {
                                    values.put(property, new ArrayList<DataValue>());
                                }

                                values.get(property).add((DataValue) value);
                            }
                        }
                    }
                }

                // Without a listener the decoded values are discarded.
                if (this.listener != null) {
                    this.listener.onValueMap(dqObject, values);
                }

            }
        }
    }

    /**
     * Forwards session errors to the listener as a rejection by this module.
     */
    @Override
    public void onError(DQUnit unit, DqError errCode) {
        if (this.listener != null) {
            this.listener.onRejected(this, unit, errCode);
        }

    }

    /**
     * The status text is treated as a configuration and cached under the key onUnitAvailable
     * reads, but only when applyConfiguration parses at least one property from it.
     */
    @Override
    public void onStatus(DQUnit unit, String status) {
        if (unit != null && this.applyConfiguration(unit, status)) {
            Logger.info("DraleLixIODriverModule", "caching configuration for unit with serial '{}'", unit.unitId);
            CoreRegistry.MAIN_INSTANCE.putSetting("DQObject-" + unit.unitId, status);
        }

    }

    /**
     * Reports the connection to the listener as a state change of this module.
     */
    @Override
    public void onConnected(DQUnit unit) {
        Logger.info("DraleLixIODriverModule", "onConnection({})", unit.toString());
        if (this.listener != null) {
            this.listener.onStateChanged(this, unit);
        }

    }

    /**
     * Prefers the cached configuration; when it is missing or yields no properties, the setting is
     * removed so it is not retried, and a ConfigRequest is started with this module as its
     * callback.
     */
    @Override
    public void onUnitAvailable(DQUnit unit) {
        Logger.info("DraleLixIODriverModule", "onDQUnitAvailable()");
        CoreRegistry registry = CoreRegistry.MAIN_INSTANCE;
        String config = registry.getSetting("DQObject-" + unit.unitId);
        if (config == null || !this.applyConfiguration(unit, config)) {
            Logger.info("DraleLixIODriverModule", "no configuration found for unit with serial '{}' (or error occurred while reading/parsing it). Asking server", unit.unitId);
            registry.removeSetting("DQObject-" + unit.unitId);
            (new ConfigRequest(unit, this)).execute();
        } else {
            Logger.info("DraleLixIODriverModule", "using cached configuration for unit with serial '{}'", unit.unitId);
        }

    }

    /**
     * Packets may arrive split across calls or several in one call, so bytes are buffered per unit
     * and the loop extracts every complete packet before returning.
     */
    @Override
    public void onData(DQUnit unit, byte[] data) {
        if (unit == null) {
            Logger.error("DraleLixIODriverModule", "Received data for null DQUnit");
        } else if (data != null && data.length != 0) {
            ByteRingBuffer buffer = this.receiveBuffers.get(unit);
            // A buffer untouched for more than 10000 ms is replaced, dropping stale partial data
            // instead of joining it to the new bytes.
            if (buffer == null || System.currentTimeMillis() - this.lastReceivedTimes.get(unit) > 10000L) {
                buffer = new ByteRingBuffer();
                this.receiveBuffers.put(unit, buffer);
            }

            buffer.write(data);

            // Each pass calls skipToSop on the buffer, then stops once isPacketComplete reports no
            // whole packet; leftover bytes wait for the next call. Every call ends at that break,
            // so the receive time is recorded after each one.
            while (true) {
                DraleLixIOProtocolParser.skipToSop(buffer);
                if (!this.protocolParser.isPacketComplete(buffer, unit.codec)) {
                    this.lastReceivedTimes.put(unit, System.currentTimeMillis());
                    break;
                }

                // The 4-byte header is only peeked to compute the length; readBytes then consumes
                // exactly one packet and leaves any following bytes in the buffer.
                byte[] header = buffer.peekBytes(4);
                int packetLength = this.protocolParser.packetLength(header, unit.codec);
                byte[] packet = buffer.readBytes(packetLength);
                // A packet failing isPacketValid is already consumed, so it is logged and dropped,
                // not retried.
                if (this.protocolParser.isPacketValid(packet)) {
                    Logger.verbose("DraleLixIODriverModule", "Received valid packet: {}", HexUtils.toHex(packet));
                    // An ACK wakes the PacketSender send thread that is waiting for the packet in
                    // flight; it carries no payload to parse.
                    if (this.protocolParser.isAckPacket(packet)) {
                        PacketSender.INSTANCE.notifyAckReceived(packet);
                    } else {
                        byte[] ack;
                        // Encrypted packets get a response from buildResponse, sent at once
                        // through sendData rather than the queue, before the payload is parsed.
                        if (this.protocolParser.isEncrypted(packet)) {
                            ack = this.protocolParser.buildResponse(packet);
                            PacketSender.INSTANCE.sendData(this.listener, unit, ack);
                        }

                        // A null parse result is only logged; the packet is still consumed and the
                        // loop goes on.
                        SparseArray<List<byte[]>> readIdToData = this.protocolParser.parsePayload(packet, unit.codec);
                        if (readIdToData != null) {
                            this.parseReceivedData(readIdToData, unit);
                        } else {
                            Logger.warn("DraleLixIODriverModule", "Error while parsing packet!");
                        }
                    }
                } else {
                    Logger.warn("DraleLixIODriverModule", "Checksum invalid for packet: {}", HexUtils.toHex(packet));
                }
            }
        } else {
            Logger.error("DraleLixIODriverModule", "Received empty or null data for DQUnit {}", unit.toString());
        }

    }

    /**
     * Dropping the buffer keeps partial data from one connection out of the next.
     */
    @Override
    public void onDisconnected(DQUnit unit) {
        Logger.info("DraleLixIODriverModule", "onDisconnection({})", unit.toString());
        this.receiveBuffers.remove(unit);
        if (this.listener != null) {
            this.listener.onFinished(this, unit);
        }

    }

    /**
     * Issues a read for the single property through readProperties.
     */
    @Override
    public boolean onRequest(DQUnit unit, DqProperty property, boolean secure) {
        Vector<DqProperty> properties = new Vector(1);
        properties.add(property);
        return this.readProperties(unit, properties, secure);
    }

    /**
     * Issues a subscription for the single property through subscribeProperties.
     */
    @Override
    public boolean onResponse(DQUnit unit, DqProperty property, boolean secure) {
        Vector<DqProperty> properties = new Vector(1);
        properties.add(property);
        return this.subscribeProperties(unit, properties, secure);
    }

    /**
     * Fixed identifier 1 for this driver module.
     */
    public Integer getModuleId() {
        return 1;
    }

    /**
     * Returns false when there is no listener, any property is unreadable or no packet can be
     * built; otherwise returns whether PacketSender accepted the request.
     */
    boolean readProperties(DQUnit unit, Collection<? extends DqProperty> props, boolean secure) {
        if (this.listener == null) {
            return false;
        } else {
            short[] rids = this.collectReadIds(props);
            if (rids == null) {
                Logger.error("DraleLixIODriverModule", "Cannot perform readProperties() request");
                return false;
            } else {
                // Type byte 0 marks a read packet, as against 1 for subscribe.
                Vector<Byte> readMessage = this.protocolParser.buildPacket(rids, (byte) 0, unit.codec, secure);
                if (readMessage == null) {
                    Logger.error("DraleLixIODriverModule", "DraleLixIOProtocolParser failed to produce a read message");
                    return false;
                } else {
                    Iterator i = props.iterator();

                    while (i.hasNext()) {
                        DqProperty p = (DqProperty) i.next();
                        Logger.info("DraleLixIODriverModule", "readProperty {} of unit {}", p.getObjectId(), unit.toString());
                    }

                    // The wrapper ties the packet to the listener, unit and properties so
                    // PacketSender can report the outcome through onRead or onAborted.
                    return PacketSender.INSTANCE.enqueue(new DQObjectWrapper(this.listener, unit, new ReadRequest(readMessage, props), secure));
                }
            }
        }
    }

    /**
     * Follows the same checks and return values as readProperties, but builds a type 1 packet
     * wrapped in a SubscribeRequest.
     */
    boolean subscribeProperties(DQUnit unit, Collection<? extends DqProperty> props, boolean secure) {
        if (this.listener == null) {
            return false;
        } else {
            short[] rids = this.collectReadIds(props);
            if (rids == null) {
                Logger.error("DraleLixIODriverModule", "Cannot perform readProperties() request");
                return false;
            } else {
                Vector<Byte> subscribeMessage = this.protocolParser.buildPacket(rids, (byte) 1, unit.codec, secure);    //type = 1 -> subscribe message
                if (subscribeMessage == null) {
                    Logger.error("DraleLixIODriverModule", "DraleLixIOProtocolParser failed to produce a read message");
                    return false;
                } else {
                    Iterator i = props.iterator();

                    while (i.hasNext()) {
                        DqProperty p = (DqProperty) i.next();
                        Logger.info("DraleLixIODriverModule", "subscribeToProperty {} of unit {}", p.getObjectId(), unit.toString());
                    }

                    return PacketSender.INSTANCE.enqueue(new DQObjectWrapper(this.listener, unit, new SubscribeRequest(subscribeMessage, props), secure));
                }
            }
        }
    }

    /**
     * Returns true only when parseConfiguration yields at least one property; the result does not
     * depend on a listener being present, which is what onStatus and onUnitAvailable rely on when
     * caching or discarding a configuration.
     */
    public boolean applyConfiguration(DQUnit unit, String configuration) {
        List<DraleLixProperty> parsedProperties = ConfigJsonParser.parseConfiguration(unit, configuration);
        if (parsedProperties != null && parsedProperties.size() > 0) {
            // Copied into a List of DqProperty because onItems takes the base type.
            List<DqProperty> properties = new ArrayList();
            Iterator propertyIterator = parsedProperties.iterator();

            while (propertyIterator.hasNext()) {
                DraleLixProperty p = (DraleLixProperty) propertyIterator.next();
                properties.add(p);
            }

            if (this.listener != null) {
                this.listener.onItems(this, unit, properties);
            }

            return true;
        } else {
            return false;
        }
    }
}
