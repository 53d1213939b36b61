/*
 * Runs the bootloader's ready state on a private handler thread and forwards messages to the
 * manager in order. It also remembers the raw payload of the last DataWriteRequestMessage. When a
 * hello arrives, it hands the manager a WritingState carrying that payload. It then lets the
 * thread finish its already-queued tasks before stopping.
 */
package com.dralelix.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;

class BootloaderReadyState extends ProtocolState {
    private Handler handler;
    private HandlerThread handlerThread;
    /**
     * Written on the handler thread and read in onHello on the caller's thread, hence volatile. It
     * stays null until a write request passes through.
     */
    volatile byte[] payload;

    BootloaderReadyState(ProtocolManager manager) {
        super(manager);
        CoreRegistry.MAIN_INSTANCE.getMode();
        this.handlerThread = new HandlerThread("com.dralelix.sdk.core.ReadyState.mHandlerThread");
        this.handlerThread.start();
        this.handler = new Handler(this.handlerThread.getLooper());
        postTask(new Runnable() {
            @Override
            public void run() {
                BootloaderReadyState.this.manager.onConnected();
            }
        });
    }

    private boolean postTask(Runnable task) {
        Handler handler = this.handler;
        if (handler != null) {
            return handler.post(task);
        }
        return false;
    }

    @Override
    boolean onRelease() {
        // quit drops pending tasks, and the handler is cleared, so later forwards return false.
        boolean result = this.handlerThread.quit();
        this.handler = null;
        return result;
    }

    @Override
    boolean onStructuredData(final FastDataMessage message) {
        return postTask(new Runnable() {
            @Override
            public void run() {
                manager.handleStructuredData(message);
            }
        });
    }

    @Override
    boolean onTimeBuffered(final GenericMessage message) {
        return postTask(new Runnable() {
            @Override
            public void run() {
                BootloaderReadyState.this.manager.handleTimeBufferedUpdate(message);
            }
        });
    }

    @Override
    boolean onValues(final ValuePacket message) {
        return postTask(new Runnable() {
            @Override
            public void run() {
                manager.deliverValues(message);
            }
        });
    }

    @Override
    boolean onGeneric(final Packet message) {
        return postTask(new Runnable() {
            @Override
            public void run() {

                // Kept before the request goes out, so the hello that answers it finds the payload.
                if (message instanceof DataWriteRequestMessage) {
                    payload = ((DataWriteRequestMessage) message).getRawPayload();
                }

                manager.queueMessage(message);
            }
        });
    }

    @Override
    boolean onHello(ByteArrayMessage message) {
        // The payload passed is null when no write request came before this hello.
        this.manager.setState(new WritingState(this.manager, payload));
        // quitSafely still runs tasks that are already due, such as a request posted before the
        // hello. Posts made afterwards return false because the looper is quitting.
        this.handlerThread.quitSafely();
        return false;
    }
}
