/*
 * Base class for the states of ProtocolManager. Each packet handler defaults to logging a warning
 * with the state's class name and returning false, so a subclass overrides only the messages valid
 * in its state. Packet handlers log the packet type through unhandled, and non-packet events log
 * through unhandledCall. The exception is onReset, which is handled the same way in every state.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.util.Logger;

abstract class ProtocolState
{
    /**
     * Back-reference used to send replies and to swap the manager's current state.
     */
    ProtocolManager manager;

    ProtocolState(ProtocolManager manager)
    {
        this.manager = manager;
    }

    private boolean unhandled(Packet packet)
    {
        Logger.warn(2, "DQV2ProtocolManagerState", "DQV2ProtocolState {} doesn't handle {}", this.getClass().getSimpleName(), packet.type);
        return false;
    }

    private boolean unhandledCall()
    {
        Logger.warn(2, "DQV2ProtocolManagerState", "DQV2ProtocolState {} doesn't handle this method", this.getClass().getSimpleName());
        return false;
    }

    boolean onHello(ByteArrayMessage packet)
    {
        return unhandledCall();
    }

    boolean onHelloRep(ByteArrayMessage helloRepMessage)
    {
        return unhandled(helloRepMessage);
    }

    boolean onAuthCapaRep(AuthCapaRepMessage authCapaRepMessage)
    {
        return unhandled(authCapaRepMessage);
    }

    boolean onAuthExtra(DirectPayloadMessage authExtraReplyMessage)
    {
        return unhandled(authExtraReplyMessage);
    }

    boolean onAuthOk(StatusMessage message)
    {
        return unhandled(message);
    }

    boolean onCiaoRequest(RawPayload message)
    {
        return unhandled(message);
    }

    boolean onAck(EmptyMessage message)
    {
        return unhandled(message);
    }

    boolean onAckRep(EmptyMessage emptyMessage)
    {
        return unhandled(emptyMessage);
    }

    boolean onCiaoRep(CiaoMessage ciaoReplyMessage)
    {
        return unhandled(ciaoReplyMessage);
    }

    boolean onReset(ResetMessage message)
    {
        // The incoming message's contents are ignored and a fresh ResetMessage is sent, before the
        // switch to IdleState.
        manager.sendMessage(new ResetMessage());
        manager.setState(new IdleState(manager));
        return true;
    }

    boolean onBootloaderStart(Mode mode)
    {
        return unhandledCall();
    }

    boolean onRelease()
    {
        return unhandledCall();
    }

    boolean onStructuredData(FastDataMessage fastDataMessage)
    {
        return unhandled(fastDataMessage);
    }

    boolean onRawData(RawMessage rawMessage)
    {
        return unhandled(rawMessage);
    }

    boolean onRawDataAlt(RawMessage rawMessage)
    {
        return unhandled(rawMessage);
    }

    boolean onSeed(DQPacket dqPacket)
    {
        return unhandled(dqPacket);
    }

    boolean onSupportedChannelsRep(ChannelMapMessage channelMapMessage)
    {
        return unhandled(channelMapMessage);
    }

    boolean onTimeBuffered(GenericMessage fastDataMessage)
    {
        return unhandled(fastDataMessage);
    }

    boolean onValues(ValuePacket message)
    {
        return unhandled(message);
    }

    /**
     * sendToDevices offers its requests here, so in a state that does not override this method
     * every request reports failure.
     */
    boolean onGeneric(Packet valuesMessage)
    {
        return unhandled(valuesMessage);
    }
}
