/*
 * Routes response frames to a waiting ResponseSink, chosen by the frame's first byte. That byte is
 * matched against the bootloader code list when mode is BOOTLOADER and against the application
 * list otherwise, and the matching sink is removed before it gets the frame. Frames arrive either
 * raw through onBytes or from a stream map keyed by the command's name, where only the newest
 * entry counts.
 */
package com.dralelix.sdk.core.dispatch;

import com.dralelix.sdk.core.BleUuids;
import com.dralelix.sdk.core.Mode;
import com.dralelix.sdk.core.DataValue;

import com.dralelix.sdk.util.Lookup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ResponseDispatcher {
    public interface Owner {}

    final BleUuids.NamedItem command;
    final List<BleUuids.ValueCode> applicationSignals;
    final List<BleUuids.ValueCode> bootloaderSignals;
    Mode mode;

    /** Pending sinks, keyed by the response they wait for. */
    private Map<BleUuids.ValueCode, ResponseSink> handlers = new ConcurrentHashMap<>();

    public ResponseDispatcher(BleUuids.NamedItem command, BleUuids.NamedItem notifyChannel, List<BleUuids.ValueCode> application, List<BleUuids.ValueCode> bootloader, Owner owner) {
        this.command = command;
        this.applicationSignals = application;
        this.bootloaderSignals = bootloader;
        WeakReference<Owner> ref = new WeakReference<>(owner);
    }

    public ResponseDispatcher(BleUuids.NamedItem command, BleUuids.NamedItem notifyChannel, BleUuids.ValueCode[] application, Owner owner) {
        // With no bootloader codes this list is empty, so in bootloader mode no frame finds a
        // code.
        this(command, notifyChannel, Arrays.asList(application), new ArrayList<>(), owner);
    }

    public ResponseDispatcher(BleUuids.NamedItem command, BleUuids.NamedItem notifyChannel, BleUuids.ValueCode[] application, BleUuids.ValueCode[] bootloader, Owner owner) {
        this(command, notifyChannel, Arrays.asList(application), Arrays.asList(bootloader), owner);
    }

    private BleUuids.ValueCode findSignal(byte code) {
        return Lookup.find(selectSignals(mode), res -> res.getValue() == code, null);
    }

    private List<BleUuids.ValueCode> selectSignals(Mode mode) {
        // Any other mode, null included, selects the application list.
        return mode == Mode.BOOTLOADER ? bootloaderSignals : applicationSignals;
    }

    public BleUuids.NamedItem getCommand() {
        return command;
    }

    public void dispatchFrom(Map<String, List<DataValue>> streamData) {
        List<DataValue> entries = streamData.get(command.getName());
        if (entries == null) {
            return;
        }
        dispatchLastFrame(entries);
    }

    public void onBytes(byte[] frame) {
        dispatchBytes(frame);
    }

    /**
     * Dispatches the bytes of the last entry of the list.
     */
    public void dispatchLastFrame(List<DataValue> entries) {
        // The list must not be empty: an empty one makes lastIndex -1, and get throws.
        int lastIndex = entries.size() - 1;
        byte[] bytes = entries.get(lastIndex).getBytes();

        BleUuids.ValueCode signal = findSignal(bytes[0]);
        if (signal == null) {
            return;
        }

        // remove on the ConcurrentHashMap is atomic, so a sink is taken, and so delivered, at most
        // once even if frames arrive on several threads.
        ResponseSink sink = handlers.remove(signal);
        if (sink == null) {
            return;
        }

        sink.deliver(bytes);
    }

    public void dispatchBytes(byte[] frame) {
        // frame must hold at least one byte, or reading frame[0] throws.
        BleUuids.ValueCode signal = findSignal(frame[0]);
        if (signal == null) {
            return;
        }

        // A frame whose code has no waiting sink is dropped, not kept for a sink added later.
        ResponseSink sink = handlers.remove(signal);
        if(sink == null) {
            return;
        }

        sink.deliver(frame);
    }
}
