/*
 * Waits for a hello after queueing a blob built from the boot message's payload, with a 4-second
 * timer on its own HandlerThread. A hello cancels the timer and switches the manager to
 * BootloaderReadyState. If none arrives in time, the timer reports onBootloaderAckTimeout to the
 * manager.
 */
package com.dralelix.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * State where we wait for a hello that may not come, with a timeout.
 */
public class UnauthTimeoutState extends ProtocolState {
    private Handler handler;
    private HandlerThread handlerThread;

    UnauthTimeoutState(ProtocolManager context, Packet bootMessage) {
        super(context);
        BlobMessage bm = new BlobMessage(bootMessage.getPayload());
        manager.queueMessage(bm);
        startTimeout();
    }

    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            manager.onBootloaderAckTimeout();
        }
    };

    /**
     * Does nothing when no timer is armed; otherwise drops the pending task, ends the thread and
     * clears both fields.
     */
    private void stopTimeout(Runnable callback) {
        if (handler == null) {
            return;
        }
        handler.removeCallbacks(callback);
        handlerThread.quit();
        handler = null;
        handlerThread = null;
    }

    private void startTimeout(){
        postTimeout(timeoutTask, 4 * 1000);
    }

    @Override
    boolean onHello(ByteArrayMessage message) {
        stopTimeout(timeoutTask);
        manager.setState(new BootloaderReadyState(manager));
        return false;
    }

    boolean postTimeout(Runnable callback, int timeoutms ){
        handlerThread = new HandlerThread("com.dralelix.sdk.core.UnauthState.mHandlerThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        return handler.postDelayed(callback, timeoutms);
    }

}
