/*
 * Runs a connect timeout and a disconnect timeout for one DqObject, each on its own HandlerThread.
 * A timer that fires reports a failure for the object: the connect task after 15 s, and the
 * disconnect task after 10 s, which also marks the object and all its units as disconnected.
 * Starting a timer again restarts its countdown, and callers stop a timer when the operation it
 * guards completes. Each task is created once, so removeCallbacks can find the instance that was
 * posted.
 */
package com.dralelix.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;

import com.dralelix.sdk.util.Logger;

import java.util.Iterator;

class DQObjectTimersHandler {
    /**
     * A single instance of each task is reused, because removing callbacks matches the Runnable
     * posted earlier.
     */
    private ConnectTask connectTask = null;
    private DisconnectTask disconnectTask = null;
    private HandlerThread connectThread;
    private HandlerThread disconnectThread;
    private Handler connectHandler;
    private Handler disconnectHandler;

    class ConnectTask extends ObjectTimerTask {
        ConnectTask(DqObject object){
            super(object);
        }

        @Override
        public void run() {
            // runs 15 s after startConnectTimer() unless stopped; reports error code 1 to the
            // listener and to DQManager
            DqError error = new DqError(1, "DQObject.connect()");
            // The listener is optional, while DQManager is always told about the failure.
            if (this.object.listener != null) {
                this.object.listener.onConnectError(error);
            }
            DQManager.MAIN_INSTANCE.dispatchConnectFailed(this.object, error);
        }
    }

    class DisconnectTask extends ObjectTimerTask {
        DisconnectTask(DqObject object) {
            super(object);
        }

        @Override
        public void run() {
            // Runs on the disconnect thread: first every unit, then the object, is marked
            // disconnected; the listener gets onDisconnected before onDisconnectError, then
            // DQManager is told.
            Iterator<DQUnit> it = this.object.units.iterator();
            while (it.hasNext()) {
                it.next().connected = false;
            }
            this.object.connected = false;
            DqError error = new DqError(1, "DQObject.disconnect()");
            if (this.object.listener != null) {
                this.object.listener.onDisconnected();
                this.object.listener.onDisconnectError(error);
            }
            DQManager.MAIN_INSTANCE.dispatchObjectDisconnectedWithError(this.object,
                    error);
        }
    }

    abstract class ObjectTimerTask implements Runnable {
        protected final DqObject object;

        /**
         * The object is fixed at construction, and both tasks share the one passed to the
         * constructor.
         */
        ObjectTimerTask(DqObject object){
            this.object = object;
        }
    }

    DQObjectTimersHandler(DqObject object) {
        connectThread = new HandlerThread("com.dralelix.sdk.core.DQObjectTimersHandler.mConnectHandlerThread");
        disconnectThread = new HandlerThread("com.dralelix.sdk.core.DQObjectTimersHandler.mDisconnectHandlerThread");

        connectThread.start();
        disconnectThread.start();

        connectHandler = new Handler(connectThread.getLooper());
        disconnectHandler = new Handler(disconnectThread.getLooper());

        this.connectTask = new ConnectTask(object);
        this.disconnectTask = new DisconnectTask(object);
    }

    private void scheduleTask(Handler h, ObjectTimerTask task, int delay) {
        // Removing first makes a second start restart the countdown: starting the connect timer at
        // 0 s and again at 5 s fires it only at 20 s.
        h.removeCallbacks(task);
        h.postDelayed(task,delay);
    }

    void startConnectTimer() {
        Logger.info("DQObjectTimersHandler", "startConnectTimer");
        scheduleTask(connectHandler,this.connectTask,15000);
    }

    void startDisconnectTimer() {
        Logger.info("DQObjectTimersHandler", "startDisconnectTimer");

        scheduleTask(disconnectHandler,this.disconnectTask,10000);
    }

    void stopAllTimers() {
        stopConnectTimer();
        stopDisconnectTimer();

    }

    void stopConnectTimer() {
        Logger.info("DQObjectTimersHandler", "stopConnectTimer");
        // Does nothing if the task is not pending or has already run.
        connectHandler.removeCallbacks(connectTask);
    }

    void stopDisconnectTimer() {
        Logger.info("DQObjectTimersHandler", "stopDisconnectTimer");
        disconnectHandler.removeCallbacks(disconnectTask);
    }

    /**
     * ends both handler threads; pending timers are dropped
     */
    void quit() {
        // After quit, the threads' loopers no longer run tasks, so later start calls never fire.
        connectThread.quit();
        disconnectThread.quit();
    }
}
