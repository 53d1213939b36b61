/*
 * Simulates a hardware module for tests. It is always available, has module id 0 and no link info,
 * and send and receive only return false (send also logs the bytes in hex). connect and disconnect
 * return at once. The unit's connected flag is flipped, and the listener notified, later on a
 * Timer thread after a random delay.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.util.HexUtils;
import com.dralelix.sdk.util.Logger;

import java.util.Timer;
import java.util.TimerTask;

class TestHardwareModule extends HardwareModule {

    @Override
    public boolean isAvailable() { return true; }

    @Override
    public TransportType getLinkInfo() { return null; }

    @Override
    public Integer getModuleId() { return 0; }

    @Override
    public boolean send(DQUnit unit, byte[] payload){
        String strPayload = HexUtils.toHex(payload);
        Logger.debug("TestHardwareModule", "Sending data: " + strPayload);
        return false;
    }

    @Override
    public boolean connect(final DQUnit unit){
        if(unit.connected)
            return false;

        // The listener is captured now, so a listener set later does not receive this pending
        // callback.
        final DriverListener listener = this.listener;
        final TestHardwareModule self = this;

        Timer t = new Timer();
        // Math.random() is in [0, 1), so the delay falls between 1000 and 8999 ms.
        long delay = 1000 + (int)(Math.random() * 8000.0);

        t.schedule(new TimerTask() {
            @Override
            public void run() {
                Logger.debug("TestHardwareModule", "Module connected for DQUnit " + unit.unitId);
                // The flag is set on the timer thread just before the listener is told, so the
                // unit already reads as connected inside onConnected.
                unit.connected = true;
                listener.onConnected(self, unit);
            }
        }, delay);

        return true;
    }

    @Override
    public boolean disconnect(final DQUnit unit){
        if(!unit.connected)
            return false;

        final DriverListener listener = this.listener;
        final TestHardwareModule self = this;

        Timer t = new Timer();
        // The disconnect delay falls between 1000 and 4999 ms. The flag is cleared before
        // onDisconnected fires.
        long delay = 1000 + (int)(Math.random() * 4000.0);

        t.schedule(new TimerTask() {
            @Override
            public void run() {
                unit.connected = false;
                Logger.debug("TestHardwareModule", "Module disconnected for DQUnit " + unit.unitId);
                listener.onDisconnected(self, unit);
            }
        }, delay);

        return true;
    }



    @Override
    public boolean receive(DQUnit unit, byte[] data) { return false; }


}
