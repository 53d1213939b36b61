package com.dralelix.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;

class ApplicationReadyState extends ProtocolState {
    private Handler handler;
    private HandlerThread handlerThread;

    ApplicationReadyState(ProtocolManager manager) {
        super(manager);
        CoreRegistry.MAIN_INSTANCE.getMode();
        this.handlerThread = new HandlerThread("com.dralelix.sdk.core.ReadyState.mHandlerThread");
        this.handlerThread.start();
        this.handler = new Handler(this.handlerThread.getLooper());
        postTask(new Runnable() { // from class: com.dralelix.sdk.core.ApplicationReadyState.1
            @Override // java.lang.Runnable
            public void run() {
                ApplicationReadyState.this.manager.onConnected();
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

    @Override // com.dralelix.sdk.core.ProtocolState
    boolean onRelease() {
        boolean result = this.handlerThread.quit();
        this.handler = null;
        return result;
    }

    @Override // com.dralelix.sdk.core.ProtocolState
    boolean onStructuredData(final FastDataMessage message) {
        return postTask(new Runnable() { // from class: com.dralelix.sdk.core.ApplicationReadyState.2
            @Override // java.lang.Runnable
            public void run() {
                ApplicationReadyState.this.manager.handleStructuredData(message);
            }
        });
    }

    @Override // com.dralelix.sdk.core.ProtocolState
    boolean onTimeBuffered(final GenericMessage message) {
        return postTask(new Runnable() { // from class: com.dralelix.sdk.core.ApplicationReadyState.3
            @Override // java.lang.Runnable
            public void run() {
                ApplicationReadyState.this.manager.handleTimeBufferedUpdate(message);
            }
        });
    }

    @Override // com.dralelix.sdk.core.ProtocolState
    boolean onValues(final ValuePacket message) {
        return postTask(new Runnable() { // from class: com.dralelix.sdk.core.ApplicationReadyState.4
            @Override // java.lang.Runnable
            public void run() {
                ApplicationReadyState.this.manager.deliverDeviceData(message);
            }
        });
    }

    @Override // com.dralelix.sdk.core.ProtocolState
    boolean onGeneric(final Packet message) {
        return postTask(new Runnable() { // from class: com.dralelix.sdk.core.ApplicationReadyState.5
            @Override // java.lang.Runnable
            public void run() {
                ApplicationReadyState.this.manager.sendMessage(message);
            }
        });
    }
}
