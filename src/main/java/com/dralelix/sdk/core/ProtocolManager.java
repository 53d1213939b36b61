/*
 * Runs the device protocol for one DQUnit. Incoming bytes go from onDataReceived into
 * ProtocolParser, whose onData and onResponse callbacks feed PacketAssembler. Typed packets then
 * reach onExtendedPacket or onLegacyPacket, which cast them by type code and hand them to the
 * current ProtocolState. States reply through sendMessage and queueMessage, have values decoded by
 * DataTranslator and forwarded to the unit's driverModule listener, and replace themselves through
 * setState. The manager starts in IdleState, and initSession must run before unwrap because only
 * initSession creates the splitter.
 */
package com.dralelix.sdk.core;

import android.util.Pair;
import android.util.SparseArray;

import com.dralelix.sdk.util.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ProtocolManager implements ParserListener, PacketAssemblerListener
{
    HashMap<Integer, DQV2Channel> channels;
    /**
     * Stays -1 until getNotificationLength finds slot descriptors; callers never see a value below
     * 0.
     */
    private int notificationLength;
    DQUnit connection;

    /**
     * Passed to PacketAssembler once at construction; setDeviceId changes only this field, not the
     * value the assembler already holds.
     */
    private int deviceId;
    private ProtocolParser parser;
    private PacketAssembler assembler;
    private DataTranslator translator;
    private PacketSplitter splitter;

    /**
     * The current handler for every dispatched packet, sendToDevices request and lifecycle call;
     * states replace it through setState.
     */
    private ProtocolState state;

    ProtocolManager(DQUnit unit)
    {
        this.connection = unit;
        this.deviceId = 0xFF;
        this.parser = new ProtocolParser(this);
        this.assembler = new PacketAssembler(this, deviceId);
        this.translator = new DataTranslator(connection);
        notificationLength = -1;

        setState(new IdleState(this));
        CoreRegistry.MAIN_INSTANCE.getMode();
    }

    void release(DQUnit unit)
    {
        // The state is told first, while the parser and assembler are still running.
        state.onRelease();
        parser.shutdown();
        assembler.stop();
    }

    /**
     * For each (channel, bytes) update, the translator decodes properties, and only values whose
     * property channel id equals message.signalCounters for that update channel are kept. They
     * reach the listener twice: grouped per property in valueMap, and in decoding order in values.
     * Example: an update on channel 3 decodes A with id 5 and B with id 7, and signalCounters
     * gives 5 for channel 3, so only A is delivered. Returns true even when nothing matched.
     */
    boolean deliverDeviceData(ValuePacket message)
    {
        if (message == null || message.isEmpty() || connection == null) {
            return false;
        }
        HashMap<DqProperty, List<DataValue>> valueMap = new HashMap<>();
        List<Pair<DqProperty, DataValue>> values = new ArrayList<>();

        for (Pair<Integer, byte[]> update : message.updates) {
            int channel = update.first;
            Map<DraleLixProperty, List<DataValue>> map = translator.decodeRead(update.second, channel);
            if (map == null || map.isEmpty()) {
                continue;
            }
            for (Map.Entry<DraleLixProperty, List<DataValue>> entry : map.entrySet()) {
                DraleLixProperty prop = entry.getKey();
                List<DataValue> dataList = entry.getValue();
                if (prop.getDataType().channel.channelId == message.signalCounters.get(channel) && dataList != null) {
                    for (DataValue value : dataList) {
                        valueMap.computeIfAbsent(prop, k -> new ArrayList<>()).add(value);
                        values.add( Pair.create(prop, value ));
                    }
                }
            }
        }
        // connection was already checked above; this guard covers a missing driver module or
        // listener, in which case the decoded values are dropped.
        if (connection != null && connection.driverModule != null && connection.driverModule.listener != null) {
            DqObject property = CoreRegistry.MAIN_INSTANCE.getObject(connection.objectId);
            connection.driverModule.listener.onValueMap(property, valueMap);
            connection.driverModule.listener.onValues(property, values);
        }
        return true;
    }

    /**
     * Passes the undecoded payload to onRawData; unlike deliverDeviceData, it assumes connection,
     * driverModule and listener are all set.
     */
    void deliverValues(ValuePacket message)
    {
        DqObject property = CoreRegistry.MAIN_INSTANCE.getObject(connection.objectId);
        connection.driverModule.listener.onRawData(property, message.getPayload());
    }

    public void notifyError(Error error)
    {
        connection.driverModule.listener.onError(error);
    }

    // Forwards progress info for a message to the listener.
    public void onProgress(int value, int total)
    {
        connection.driverModule.listener.onProgress(value, total);
    }

    void sendMessage(Packet packet)
    {
        Logger.info(2, "DQV2ProtocolManager", "sendMessage()" + packet);
        assembler.sendFrameChecked(packet, false);
    }

    void queueMessage(Packet packet)
    {
        assembler.sendFrame(packet);
    }
    void setDeviceId(int id)
    {
        this.deviceId = id;
    }

    /**
     * Splits props by channel type, keeping their keys. Types 0 and 1 go together into one
     * CanFrameMessage, all others into one PropertyRequestMessage, and each message is offered to
     * state.onGeneric. The result is true if either message was accepted; a failed property
     * request does not undo a CAN success. Empty props send nothing and return false.
     */
    boolean sendToDevices(DQUnit unit, SparseArray<DraleLixProperty> props, int mode, boolean flag)
    {
        SparseArray<DraleLixProperty> canProperties = new SparseArray<>();
        SparseArray<DraleLixProperty> basicProperties = new SparseArray<>();
        boolean success = false;
        for (int i = 0; i < props.size(); i++) {
            DraleLixProperty property = props.valueAt(i);
            int channel = props.keyAt(i);
            int channelType = property.getDataType().channel.channelType;
            if (channelType != 0 && channelType != 1) {
                basicProperties.put(channel, property);
            } else {
                canProperties.put(channel, property);
            }
        }

        if (canProperties.size() > 0) {
            CanFrameMessage canFrameMessage = new CanFrameMessage(canProperties, mode, translator, unit, 0, 0, 0);
            // A CAN message whose data came out null is never offered to the state.
            success = canFrameMessage.data != null && state.onGeneric(canFrameMessage);
        }
        if (basicProperties.size() > 0) {
            PropertyRequestMessage message = new PropertyRequestMessage(basicProperties, mode, translator, unit, flag);
            if (message.unit != null && state.onGeneric(message)) {
                success = true;
            }
        }
        return success;
    }

    void notifyReady()
    {
        connection.driverModule.listener.onReset();
    }

    void setState(ProtocolState state)
    {
        synchronized (this) {
            this.state = state;
        }
    }

    /**
     * Decodes the whole frame with decodeFrame and regroups the values per property. Only
     * onValueMap is called, with no flat value list. Returns true only when the listener was
     * reached; a null decode returns false.
     */
    boolean handleStructuredData(FastDataMessage message)
    {
        Logger.info(2, "DQV2ProtocolManager", "Received FastStructuredDataMessage in DQV2ProtocolManager.");
        if (message != null && connection != null) {
            HashMap<DraleLixProperty, List<DataValue>> map;
            map = translator.decodeFrame(message.frame);
            if (map == null) {
                return false;
            }
            HashMap<DqProperty, List<DataValue>> valueMap = new HashMap<>();
            for (DraleLixProperty p : map.keySet()) {
                List<DataValue> list = map.get(p);
                for (DataValue obj : list) {
                    List<DataValue> valueList = valueMap.get(p);
                    if (valueList == null) {
                        valueList = new ArrayList<>();
                    }
                    valueList.add(obj);
                    valueMap.put(p, valueList);
                }
            }
            if (connection != null && connection.driverModule != null && connection.driverModule.listener != null) {
                DqObject property = CoreRegistry.MAIN_INSTANCE.getObject(connection.objectId);
                connection.driverModule.listener.onValueMap(property, valueMap);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onStatus(int channel, byte sequence)
    {
        return false;
    }

    @Override
    public boolean onResponse(byte[] data, int channel, byte sequence)
    {
        // Legacy frames go to assembleLegacy and extended data to assembleExtended below; the
        // assembler's result is returned unchanged.
        return assembler.assembleLegacy(data, channel, sequence);
    }

    @Override
    public boolean onError(int channel, byte errorCode)
    {
        return false;
    }

    @Override
    public boolean onData(byte[] data, int channel, byte sequence)
    {
        return assembler.assembleExtended(data, channel, sequence);
    }

    boolean onConnected()
    {
        DQUnit unit = connection;
        unit.driverModule.listener.onStateChanged(unit.driverModule, unit);
        return true;
    }

    boolean handleTimeBufferedUpdate(GenericMessage message)
    {
        Logger.info(2, "DQV2ProtocolManager", "Received TimeBufferedValueUpdateMessage in DQV2ProtocolManager. TODO");
        return false;
    }

    /**
     * The timeout handlers below only log and return true; none of them changes state or notifies
     * the listener.
     */
    boolean onBootloaderAckTimeout()
    {
        Logger.info(2, "DQV2ProtocolManager", "Timeout waiting for Ack Bootloader");
        return true;
    }

    boolean onAuthCapaRepTimeout()
    {
        Logger.info(2, "DQV2ProtocolManager", "Timeout waiting for AUTH_CAPA_REP");
        return true;
    }

    boolean onAuthExtraTimeout()
    {
        Logger.info(2, "DQV2ProtocolManager", "Timeout waiting for AUTH_EXTRA");
        return true;
    }

    boolean onAuthOkTimeout()
    {
        Logger.info(2, "DQV2ProtocolManager", "Timeout waiting for AUTH_OK");
        return true;
    }

    boolean onCiaoTimeout()
    {
        Logger.info(2, "DQV2ProtocolManager", "Timeout waiting for CIAO");
        return true;
    }

    boolean onSeedTimeout()
    {
        Logger.info(2, "DQV2ProtocolManager", "Timeout waiting for SEED");
        return true;
    }

    boolean onSupportedChannelsTimeout()
    {
        Logger.info(2, "DQV2ProtocolManager", "Timeout waiting for SUPPORTED_CH_REP");
        return true;
    }

    public void reset()
    {
    }

    @Override
    public boolean sendToUnit(byte[] binary)
    {
        DQUnit unit = connection;
        return unit.hwModule.send(unit, binary);
    }

    @Override
    public int getNotificationLength()
    {
        // A notification frame is the 0x80 byte followed by the slots of the subscribed CAN frames.
        if (translator.slotDescriptors != null) {
            // Recomputed on each call while descriptors exist; slots with lengths 8 and 4 give 1 +
            // 8 + 4 = 13. With no descriptors, the last computed length is returned, or 0 if none
            // was ever computed.
            notificationLength = 1;
            for (IntPair slot : translator.slotDescriptors) {
                notificationLength += slot.second;
            }
        }
        return Math.max(notificationLength, 0);
    }

    @Override
    public boolean onLegacyPacket(Packet packet)
    {
        if (packet == null) {
            return false;
        }
        // Types 1, 4, 12 and 20 all go to onValues. The cast follows the type code, so a packet
        // whose class does not match its code throws ClassCastException. Unknown codes are logged
        // and return false.
        switch (packet.type) {
            case 0:
                return state.onHello((ByteArrayMessage) packet);
            case 1:
                return state.onValues((ValuePacket) packet);
            case 2:
                Logger.info(2, "DQV2ProtocolManager", "onSeedReceived()" + packet);
                return state.onSeed((DQPacket) packet);
            case 4:
                return state.onValues((ValuePacket) packet);
            case 12:
                return state.onValues((ValuePacket) packet);
            case 20:
                return state.onValues((ValuePacket) packet);
            case 127:
                return state.onRawData((RawMessage) packet);
            default:
                Logger.info(2, "DQV2ProtocolManager", "Unhandled message ID: {}", packet.type);
                return false;
        }
    }

    @Override
    public boolean onExtendedPacket(Packet v2packet)
    {
        if (v2packet == null) {
            return false;
        }
        // Codes overlap with the legacy table but mean different things: 0 is onHelloRep here and
        // onHello there, and 20 is onAck here and onValues there. The table is chosen by which
        // callback delivered the packet.
        switch (v2packet.type) {
            case 0:
                return state.onHelloRep((ByteArrayMessage) v2packet);
            case 2:
                Logger.info(2, "DQV2ProtocolManager", "onAuthCapaRepReceived()" + v2packet);
                return state.onAuthCapaRep((AuthCapaRepMessage) v2packet);
            case 4:
                return state.onCiaoRequest((RawPayload) v2packet);
            case 5:
                Logger.info(2, "DQV2ProtocolManager", "onAuthExtraReceived()" + v2packet);
                return state.onAuthExtra((DirectPayloadMessage) v2packet);
            case 6:
                return state.onAuthOk((StatusMessage) v2packet);
            case 17:
                return state.onSupportedChannelsRep((ChannelMapMessage) v2packet);
            case 19:
                return state.onAckRep((EmptyMessage) v2packet);
            case 20:
                return state.onAck((EmptyMessage) v2packet);
            case 48:
                return state.onValues((ValuePacket) v2packet);
            case 49:
                return state.onTimeBuffered((GenericMessage) v2packet);
            case 50:
                return state.onStructuredData((FastDataMessage) v2packet);
            case 112:
                Logger.info(2, "DQV2ProtocolManager", "onCiaoReceived()" + v2packet);
                return state.onCiaoRep((CiaoMessage) v2packet);
            case 113:
                return state.onReset((ResetMessage) v2packet);
            case 127:
                return state.onRawDataAlt((RawMessage) v2packet);
            default:
                Logger.info(2, "DQV2ProtocolManager", "Unhandled message ID: {}", v2packet.type);
                return false;
        }
    }

    public boolean checkHeader(byte[] message)
    {
        byte[] payload = ProtocolParser.extractPayloadWithHeader(message);
        boolean ok = false;
        PacketTransformer transformer = connection.codec;
        // Without a session codec there is nothing to decode, so the check fails.
        if (transformer == null) {
            return false;
        }
        else {
            byte[] data = transformer.decode(payload);
            if (data == null || data.length < 2) {
                return false;
            }
            int expected = 0x4f4b; // "OK"
            // putShort at index 0 leaves position at 0 and limit at 2, and wrap(data, 0, 2) covers
            // the first two decoded bytes. compareTo is therefore 0 only when those bytes are 0x4F
            // then 0x4B; any trailing bytes are ignored.
            ByteBuffer buffer = ByteBuffer.allocate(2).putShort(0, (short) expected);
            ByteBuffer buffer2 = ByteBuffer.wrap(data, 0, 2);

            ok = buffer.compareTo(buffer2) == 0;
        }
        return ok;
    }

    // strips the header, installs the session cipher and returns the payload
    public byte[] unwrap(byte[] binary)
    {
        byte[] raw = ProtocolParser.extractPayloadWithHeader(binary);
        List<byte[]> pairs = splitter.split(raw);
        // Needs at least three parts: part 0 is returned, and parts 1 and 2 build the AesCipher
        // that replaces connection.codec. Fewer parts return an empty array and keep the old
        // codec; extra parts are ignored.
        if (pairs == null || pairs.size() < 3) {
            return new byte[0];
        }
        connection.codec = new AesCipher(pairs.get(1), pairs.get(2));
        return pairs.get(0);
    }

    void initSession(DQUnit unit, String id)
    {
        // The splitter is keyed by id and must exist before unwrap is called. The result of
        // onBootloaderStart is not used, and the base state only logs a warning for it.
        splitter = new Base64PacketCipher(id);
        Mode mode = CoreRegistry.MAIN_INSTANCE.getMode();
        state.onBootloaderStart(mode);
    }

    int getVersion()
    {
        return 1;
    }

    ArrayList<Integer> getSupportedChannels()
    {
        ArrayList<Integer> channels = new ArrayList<>();
        channels.add(0);
        channels.add(0xFF);
        return channels;
    }

    void onDataReceived(DQUnit unit, byte[] data)
    {
        // Received bytes go straight to the parser, which drives the parser callbacks above.
        parser.onReceive(data);
    }
}
