/*
 * Learns which of the unit's channels the manager can use. The constructor sends a ReplyMessage
 * and starts a 4-second timer whose expiry goes to manager.onSupportedChannelsTimeout. The channel
 * reply stops the timer and either stores the usable channels and moves to ApplicationReadyState
 * or, if none fit, resets the unit and returns to IdleState.
 */
package com.dralelix.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.HashMap;

class UnconfiguredState extends ProtocolState {
    private Handler handler;
    private HandlerThread handlerThread;
    private Runnable timeout = new Runnable() {
        public void run() {
            UnconfiguredState.this.manager.onSupportedChannelsTimeout();
        }
    };

    UnconfiguredState(ProtocolManager manager) {
        super(manager);
        this.manager.sendMessage(new ReplyMessage());
        startTimeout();
    }

    private boolean startTimeout() {
        this.handlerThread = new HandlerThread("com.dralelix.sdk.core.UnconfiguredState.mHandlerThread");
        this.handlerThread.start();
        this.handler = new Handler(this.handlerThread.getLooper());
        return this.handler.postDelayed(this.timeout, 4000);
    }

    @Override
    boolean onSupportedChannelsRep(ChannelMapMessage channelMapMessage) {
        this.handler.removeCallbacks(this.timeout);
        this.handlerThread.quit();
        this.handler = null;
        this.handlerThread = null;
        HashMap<Integer, DQV2Channel> mapFits = new HashMap<>();
        // Kept channels are keyed by channelId, so a later one with the same id replaces an
        // earlier one; for example a reply with types A and B, where only A is supported, keeps
        // just the A channels.
        for (DQV2Channel channel : channelMapMessage.channels.values()) {
            if (this.manager.getSupportedChannels().contains(channel.channelType)) {
                mapFits.put(channel.channelId, channel);
            }
        }
        // An empty map means no channel fits: the unit is sent a ResetMessage, the manager returns
        // to IdleState and the reply is reported as not handled (false).
        if (mapFits.size() != 0) {
            this.manager.channels = mapFits;
            this.manager.setState(new ApplicationReadyState(this.manager));
            return true;
        }
        this.manager.sendMessage(new ResetMessage());
        this.manager.setState(new IdleState(this.manager));
        return false;
    }
}
