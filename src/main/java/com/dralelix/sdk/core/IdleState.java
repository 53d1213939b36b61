/*
 * Waits for a unit's first reply after a bootloader or application start request.
 * onBootloaderStart sends the request and starts a 4-second timer on a fresh HandlerThread. The
 * matching reply cancels that timer and, when its protocol version equals the manager's, stores
 * the device id and moves the manager to the next state. If no reply comes, the manager is told of
 * the timeout instead, and a version mismatch is only logged while the state stays idle.
 */
package com.dralelix.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.dralelix.sdk.util.Logger;

class IdleState extends ProtocolState {
    private Handler handler;
    private HandlerThread handlerThread;
    /**
     * Runs on the timer thread, so Looper.myLooper() is that thread's looper and quitting it ends
     * the thread right after the timeout is reported.
     */
    private Runnable applicationTimeout = new Runnable() {
        public void run() {
            IdleState.this.manager.onCiaoTimeout();
            Looper.myLooper().quit();
        }
    };
    private Runnable bootloaderTimeout = new Runnable() {
        public void run() {
            IdleState.this.manager.onSeedTimeout();
            Looper.myLooper().quit();
        }
    };

    IdleState(ProtocolManager manager) {
        super(manager);
    }

    /**
     * Bootloader start goes through queueMessage with a DQPacket, application start through
     * sendMessage with a CiaoMessage; the result only says whether the timeout could be posted,
     * not whether the request was delivered.
     */
    private boolean enterMode(Mode mode) {
        boolean timerStatus;
        if (mode == Mode.BOOTLOADER) {
            DQPacket request = new DQPacket();
            manager.queueMessage(request);
            timerStatus = startBootloaderTimer();
        } else {
            CiaoMessage packet = new CiaoMessage();
            manager.sendMessage(packet);
            timerStatus = startApplicationTimer();
        }
        return timerStatus;
    }

    /**
     * Each call starts a new HandlerThread. onSeed quits it once the seed arrives, or the timer
     * quits it when it fires.
     */
    private boolean startBootloaderTimer() {
        this.handlerThread = new HandlerThread("com.dralelix.sdk.core.IdleState.mHandlerThread");
        this.handlerThread.start();
        this.handler = new Handler(this.handlerThread.getLooper());
        return this.handler.postDelayed(this.bootloaderTimeout, 4000);
    }

    private boolean startApplicationTimer() {
        this.handlerThread = new HandlerThread("com.dralelix.sdk.core.IdleState.mHandlerThread");
        this.handlerThread.start();
        this.handler = new Handler(this.handlerThread.getLooper());
        return this.handler.postDelayed(this.applicationTimeout, 4000);
    }

    @Override
    boolean onCiaoRep(CiaoMessage message) {
        // The timer, when one is running, is cancelled before acting on the reply, so it cannot
        // fire after the state changes. A reply with no timer running (a second reply) finds it null.
        if (this.handler != null) {
            this.handler.removeCallbacks(this.applicationTimeout);
            this.handlerThread.quit();
            this.handler = null;
            this.handlerThread = null;
        }
        // On a mismatch the timer is already cancelled, so the state waits with no deadline for
        // another reply or start request; the reply counts as handled (true) either way.
        if (message.protocolVersion == this.manager.getVersion()) {
            this.manager.setDeviceId(message.maxSegmentSize);
            this.manager.setState(new AuthenticatingState(this.manager));
            return true;
        }
        Logger.warn(2, "IdleState", "Protocol version mismatch (mine: {}, its: {})", this.manager.getVersion(), message.protocolVersion);
        return true;
    }

    @Override
    boolean onSeed(DQPacket dQPacket) {
        if (this.handler != null) {
            this.handler.removeCallbacks(this.bootloaderTimeout);
            this.handlerThread.quit();
            this.handler = null;
            this.handlerThread = null;
        }
        // The bootloader reply carries its version and the device id.
        if (dQPacket.version == this.manager.getVersion()) {
            this.manager.setDeviceId(dQPacket.deviceId);
            this.manager.setState(new UnauthTimeoutState(this.manager, dQPacket));
            return true;
        }
        Logger.warn(2, "IdleState", "Protocol version mismatch (mine: {}, its: {})", this.manager.getVersion(), dQPacket.version);
        return true;
    }

    @Override
    boolean onBootloaderStart(Mode mode) {
        return enterMode(mode);
    }
}
