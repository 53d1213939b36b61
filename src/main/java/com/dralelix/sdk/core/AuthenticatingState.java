/*
 * Runs a three-step authentication handshake, each step guarded by a 4-second timer. The
 * constructor sends an init message and arms the first timer. A capability reply picks protocol 1
 * or 2, sends it in a control message and arms the second timer. The extra payload is unwrapped by
 * the manager, sent back, and the third timer is armed. A status whose header checks out moves the
 * manager to UnconfiguredState. Each timer runs on a new HandlerThread held in handler and
 * handlerThread, so every step cancels the running timer before arming the next.
 */
package com.dralelix.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

class AuthenticatingState extends ProtocolState {
    /**
     * Hold the one armed timer; null when none is armed or after a cancel.
     */
    private Handler handler;
    private HandlerThread handlerThread;

    AuthenticatingState(ProtocolManager context){
        super(context);
        InitMessage m = new InitMessage();
        manager.sendMessage(m);
        startFirstStep();
    }

    /**
     * Runs on the timer thread, so myLooper is that thread's looper and quit ends the thread after
     * reporting.
     */
    private final Runnable firstStepTimeout = new Runnable() {
        @Override
        public void run() {
            manager.onAuthCapaRepTimeout();
            Looper.myLooper().quit();
        }
    };

    private void startFirstStep(){
        postTimeout(firstStepTimeout, 4 * 1000);
    }

    private final Runnable secondStepTimeout = new Runnable() {
        @Override
        public void run() {
            manager.onAuthExtraTimeout();
            Looper.myLooper().quit();
        }
    };

    private void startSecondStep(){
        postTimeout(secondStepTimeout, 4 * 1000);
    }

    private final Runnable thirdStepTimeout = new Runnable() {
        @Override
        public void run() {
            manager.onAuthOkTimeout();
            Looper.myLooper().quit();
        }
    };

    private void startThirdStep(){
        postTimeout(thirdStepTimeout, 4 * 1000);
    }

    /**
     * Does nothing when no timer is armed; otherwise drops the callback, ends the thread and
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

    private void cancelFirstTimeout(){
        stopTimeout(firstStepTimeout);
    }

    private void cancelSecondTimeout(){
        stopTimeout(secondStepTimeout);
    }

    private void cancelThirdTimeout(){
        stopTimeout(thirdStepTimeout);
    }

    /**
     * 0 until a capability reply chooses 1 or 2; onAuthOk reads it.
     */
    private byte selectedProtocol = 0;

    boolean postTimeout(Runnable callback, int timeoutms ) {
        handlerThread = new HandlerThread("com.dralelix.sdk.core.UnauthState.mHandlerThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        return handler.postDelayed(callback, timeoutms);
    }

    @Override
    boolean onAuthCapaRep(AuthCapaRepMessage message){
        cancelFirstTimeout();
        // Protocol 1 wins when both are offered, e.g. protocols {2, 1} select 1.
        if(message.protocols.contains((byte)1)) {
            selectedProtocol = 1;
            ControlMessage cm = new ControlMessage((byte)1);
            manager.sendMessage(cm);
            startSecondStep();
            return true;
        } else if(message.protocols.contains((byte)2)) {
            selectedProtocol = 2;
            ControlMessage cm = new ControlMessage((byte)2);
            manager.sendMessage(cm);
            startSecondStep();
            return true;
        } else {
            // neither protocol is supported: go straight to the unconfigured state
            StatusMessage s = new StatusMessage();
            manager.sendMessage(s);
            manager.setState(new UnconfiguredState(manager));
        }
        return true;
    }

    @Override
    boolean onAuthExtra(DirectPayloadMessage message){
        cancelSecondTimeout();
        // Returns false, unlike the other handlers here.
        byte[] decoded = manager.unwrap(message.getPayload());
        DirectPayloadMessage redirect = new DirectPayloadMessage(decoded);
        manager.sendMessage(redirect);
        startThirdStep();
        return false;
    }

    @Override
    boolean onAuthOk(StatusMessage statusMessage ){
        cancelThirdTimeout();
        // A failed check leaves this state in place with no timer armed.
        boolean ok = manager.checkHeader(statusMessage.getPayload());
        if(ok){
            if(selectedProtocol == 1){
                manager.reset();
            }

            // successfully authenticated
            manager.setState(new UnconfiguredState(manager));
        }
        return true;
    }

}
