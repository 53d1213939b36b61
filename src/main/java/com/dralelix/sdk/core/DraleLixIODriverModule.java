package com.dralelix.sdk.core;

import android.util.SparseArray;

import shared.support.common.util.ByteUtils;
import shared.support.common.util.DqLog;
import shared.support.common.util.FormulaEvaluator;
import shared.support.common.util.HexUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

class DraleLixIODriverModule extends Driver implements SessionListener {

    // The protocol parser
    private DraleLixIOProtocolParser protocolParser;
    // The receive buffers for each unit
    private ConcurrentMap<DqUnit, ByteRingBuffer> configurations;
    // Last time data was received for each unit
    private Map<DqUnit, Long> lastReceivedTimes;

    public DraleLixIODriverModule() {
        this.protocolParser = new DraleLixIOProtocolParser();
        this.configurations = new ConcurrentHashMap<>();
        this.lastReceivedTimes = new HashMap<>();
    }

    private boolean checkReadable(DqProperty prop) {
        if (prop == null) {
            DqLog.error("DraleLixIODriverModule", "checkDraleLixPropertyReadness() on null DQProperty");
            return false;
        }

        if (!prop.isUnitOnline()) {
            DqLog.info("DraleLixIODriverModule", "DQProperty {} not available", prop.getObjectId());
            return false;
        }

        try {
            PacketInfo conf = ((DraleLixProperty) prop).getReadHandler();
            if (prop.isReadable() && conf != null) {
                return true;
            } else {
                DqLog.warn("DraleLixIODriverModule", "DQProperty {} is not readable", prop.getObjectId());
                return false;
            }
        } catch (ClassCastException e) {
            DqLog.error("DraleLixIODriverModule", "The DQProperty is not an instance of DraleLixProperty");
            return false;
        }
    }

    private short[] collectReadIds(Collection<? extends DqProperty> props) {
        if (props == null) {
            DqLog.error("DraleLixIODriverModule", "readProperties() called with empty properties list");
            return null;
        } else {
            short[] rids = new short[props.size()];
            int found = 0;

            DqProperty p;
            for (Iterator i = props.iterator(); i.hasNext(); ++found) {
                p = (DqProperty) i.next();
                if (!this.checkReadable(p)) {
                    DqLog.error("DraleLixIODriverModule", "Cannot use DQProperty {} for reading", p.getObjectId());
                    return null;
                }

                rids[found] = ((DraleLixProperty) p).getReadHandler().shortCode;
            }

            return rids;
        }
    }

    private void parseReceivedData(SparseArray<List<byte[]>> rids, DqUnit dqUnit) {
        if (rids == null) {
            DqLog.fatal("DraleLixIODriverModule", "parseReceivedIDs() called with null data");
        } else if (dqUnit == null) {
            DqLog.fatal("DraleLixIODriverModule", "parseReceivedIDs() called with null DQUnit");
        } else {
            DqObject dqObject = CoreRegistry.MAIN_INSTANCE.getProperty(dqUnit.sessionId);
            if (dqObject == null) {
                DqLog.fatal("DraleLixIODriverModule", "Cannot find a DQObject for the passed DQUnit {}", dqUnit.toString());
            } else {
                Map<DqProperty, List<PropertyEntry>> values = new HashMap();

                for (int i = 0; i < rids.size(); ++i) {
                    int key = rids.keyAt(i);
                    List<byte[]> dataArray = (List) rids.get(key);
                    Iterator dataIterator = dataArray.iterator();

                    while (dataIterator.hasNext()) {
                        byte[] data = (byte[]) dataIterator.next();
                        DraleLixProperty property = DraleLixProperty.getDraleLixPropertyForIdentifier2(dqUnit, (short) key);
                        if (property == null) {
                            DqLog.error("DraleLixIODriverModule", "Cannot find a DraleLixProperty with read identifier {}", key);
                        } else if (!property.isReadable()) {
                            DqLog.error("DraleLixIODriverModule", "DraleLixProperty {} is not readable! {}", property.getObjectId(), key);
                        } else {
                            PacketInfo readPropConf = property.getReadHandler();
                            if (readPropConf == null) {
                                DqLog.error("DraleLixIODriverModule", "Why the hell a readable DraleLixProperty doesn't contain a readPropConf???");
                            } else {
                                int expectedSize = readPropConf.intCode;
                                if (expectedSize != 0 && expectedSize != data.length) {
                                    DqLog.info("DraleLixIODriverModule", "Received data has size {} but readPropConf reports {}", data.length, readPropConf.intCode);
                                    if (expectedSize > data.length) {
                                        DqLog.info("DraleLixIODriverModule", "filling to {} bytes with leading 0x00", expectedSize);
                                    } else {
                                        DqLog.info("DraleLixIODriverModule", "taking the less significant {} bytes", expectedSize);
                                        data = ByteUtils.takeLast(data, readPropConf.intCode);
                                    }
                                }

                                Object value;
                                switch (property.getType()) {
                                    case DQ_NUMBER:
                                        long v = PropertyEntry.bytesToLong(data);
                                        value = new PropertyEntry((Double) FormulaEvaluator.evaluate(readPropConf.text, v));
                                        break;
                                    default:
                                        value = new PropertyEntry(data);
                                }

                                if (values.get(property) == null) {
                                    values.put(property, new ArrayList<PropertyEntry>());
                                }

                                ((List<PropertyEntry>) values.get(property)).add((PropertyEntry) value);
                            }
                        }
                    }
                }

                if (this.listener != null) {
                    this.listener.onValueMap(dqObject, values);
                }

            }
        }
    }

    @Override
    public void onError(DqUnit unit, DqError errCode) {
        if (this.listener != null) {
            this.listener.onRejected(this, unit, errCode);
        }

    }

    @Override
    public void onStatus(DqUnit unit, String status) {
        if (unit != null && this.applyConfiguration(unit, status)) {
            DqLog.info("DraleLixIODriverModule", "caching configuration for unit with serial '{}'", unit.unitId);
            CoreRegistry.MAIN_INSTANCE.putSetting("DQObject-" + unit.unitId, status);
        }

    }

    @Override
    public void onStart(DqUnit unit) {
        DqLog.info("DraleLixIODriverModule", "onConnection({})", unit.toString());
        if (this.listener != null) {
            this.listener.onStateChanged(this, unit);
        }

    }

    @Override
    public void onStop(DqUnit unit) {
        DqLog.info("DraleLixIODriverModule", "onDQUnitAvailable()");
        CoreRegistry registry = CoreRegistry.MAIN_INSTANCE;
        String config = registry.getSetting("DQObject-" + unit.unitId);
        if (config == null || !this.applyConfiguration(unit, config)) {
            DqLog.info("DraleLixIODriverModule", "no configuration found for unit with serial '{}' (or error occurred while reading/parsing it). Asking server", unit.unitId);
            registry.removeSetting("DQObject-" + unit.unitId);
            (new ConfigRequest(unit, this)).execute();
        } else {
            DqLog.info("DraleLixIODriverModule", "using cached configuration for unit with serial '{}'", unit.unitId);
        }

    }

    @Override
    public void onData(DqUnit unit, byte[] data) {
        if (unit == null) {
            DqLog.error("DraleLixIODriverModule", "Received data for null DQUnit");
        } else if (data != null && data.length != 0) {
            ByteRingBuffer buffer = (ByteRingBuffer) this.configurations.get(unit);
            if (buffer == null || System.currentTimeMillis() - this.lastReceivedTimes.get(unit) > 10000L) {
                buffer = new ByteRingBuffer();
                this.configurations.put(unit, buffer);
            }

            buffer.write(data);

            while (true) {
                DraleLixIOProtocolParser.alignBuffer(buffer);
                if (!this.protocolParser.hasCompletePacket(buffer, unit.sequencer)) {
                    this.lastReceivedTimes.put(unit, System.currentTimeMillis());
                    break;
                }

                byte[] type = buffer.peekBytes(4);
                int packetLength = this.protocolParser.getPacketLength(type, unit.sequencer);
                byte[] packet = buffer.readBytes(packetLength);
                if (this.protocolParser.isChecksumValid(packet)) {
                    DqLog.verbose("DraleLixIODriverModule", "Received valid packet: {}", HexUtils.toHex(packet));
                    if (this.protocolParser.isAck(packet)) {
                        PacketSender.INSTANCE.notifyAckReceived(packet);
                    } else {
                        byte[] bDQuiden;
                        if (this.protocolParser.requiresResponse(packet)) {
                            bDQuiden = this.protocolParser.buildResponse(packet);
                            PacketSender.INSTANCE.sendData(this.listener, unit, bDQuiden);
                        }

                        SparseArray<List<byte[]>> readIdToData = this.protocolParser.parseReadData(packet, unit.sequencer);
                        if (readIdToData != null) {
                            this.parseReceivedData(readIdToData, unit);
                        } else {
                            DqLog.warn("DraleLixIODriverModule", "Error while parsing packet!");
                        }
                    }
                } else {
                    DqLog.warn("DraleLixIODriverModule", "Checksum invalid for packet: {}", HexUtils.toHex(packet));
                }
            }
        } else {
            DqLog.error("DraleLixIODriverModule", "Received empty or null data for DQUnit {}", unit.toString());
        }

    }

    @Override
    public void onCancel(DqUnit unit) {
        DqLog.info("DraleLixIODriverModule", "onDisconnection({})", unit.toString());
        this.configurations.remove(unit);
        if (this.listener != null) {
            this.listener.onFinished(this, unit);
        }

    }

    @Override
    public boolean onRequest(DqUnit unit, DqProperty property, boolean secure) {
        Vector<DqProperty> properties = new Vector(1);
        properties.add(property);
        return this.readProperties2(unit, properties, secure);
    }

    @Override
    public boolean onResponse(DqUnit unit, DqProperty property, boolean secure) {
        Vector<DqProperty> properties = new Vector(1);
        properties.add(property);
        return this.subscribeProperties(unit, properties, secure);
    }

    public Integer getProtocolVersion() {
        return 1;
    }

    boolean readProperties2(DqUnit unit, Collection<? extends DqProperty> props, boolean secure) {
        if (this.listener == null) {
            return false;
        } else {
            short[] rids = this.collectReadIds(props);
            if (rids == null) {
                DqLog.error("DraleLixIODriverModule", "Cannot perform readProperties() request");
                return false;
            } else {
                Vector<Byte> readMessage = this.protocolParser.buildReadMessage(rids, (byte) 0, unit.sequencer, secure);
                if (readMessage == null) {
                    DqLog.error("DraleLixIODriverModule", "DraleLixIOProtocolParser failed to produce a read message");
                    return false;
                } else {
                    Iterator i = props.iterator();

                    while (i.hasNext()) {
                        DqProperty p = (DqProperty) i.next();
                        DqLog.info("DraleLixIODriverModule", "readProperty {} of unit {}", p.getObjectId(), unit.toString());
                    }

                    return PacketSender.INSTANCE.enqueue(new DQObjectWrapper(this.listener, unit, new ReadRequest(readMessage, props), secure));
                }
            }
        }
    }

    boolean subscribeProperties(DqUnit unit, Collection<? extends DqProperty> props, boolean secure) {
        if (this.listener == null) {
            return false;
        } else {
            short[] rids = this.collectReadIds(props);
            if (rids == null) {
                DqLog.error("DraleLixIODriverModule", "Cannot perform readProperties() request");
                return false;
            } else {
                Vector<Byte> subscribeMessage = this.protocolParser.buildReadMessage(rids, (byte) 1, unit.sequencer, secure);    //type = 1 -> subscribe message
                if (subscribeMessage == null) {
                    DqLog.error("DraleLixIODriverModule", "DraleLixIOProtocolParser failed to produce a read message");
                    return false;
                } else {
                    Iterator i = props.iterator();

                    while (i.hasNext()) {
                        DqProperty p = (DqProperty) i.next();
                        DqLog.info("DraleLixIODriverModule", "subscribeToProperty {} of unit {}", p.getObjectId(), unit.toString());
                    }

                    return PacketSender.INSTANCE.enqueue(new DQObjectWrapper(this.listener, unit, new SubscribeRequest(subscribeMessage, props), secure));
                }
            }
        }
    }

    public boolean applyConfiguration(DqUnit unit, String configuration) {
        List<DraleLixProperty> DraleLixProperties = ConfigJsonParser.parseConfiguration(unit, configuration);
        if (DraleLixProperties != null && DraleLixProperties.size() > 0) {
            List<DqProperty> properties = new ArrayList();
            Iterator propertyIterator = DraleLixProperties.iterator();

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
