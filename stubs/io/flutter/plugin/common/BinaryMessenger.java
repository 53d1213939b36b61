/* Stand-in for the Flutter engine API (io.flutter.*), which no registry serves: only the members the plugins call. */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/** Joins the two ends of each channel: the plugin's handler (native side) and the Dart side's listener. */
public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartListeners = new HashMap<>();

    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel); else handlers.put(channel, handler);
    }

    /** Dart side: listens to what the plugin invokes on a channel. */
    public void setDartListener(String channel, MethodChannel.MethodCallHandler listener) {
        dartListeners.put(channel, listener);
    }

    /** Dart side: sends a method call to the plugin; an unhandled channel answers notImplemented. */
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        // Runs the handler at once on the caller's thread with no message encoding, where Flutter
        // passes encoded bytes to the platform thread.
        if (handler == null) reply.notImplemented(); else handler.onMethodCall(call, reply);
    }

    void sendToDart(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler listener = dartListeners.get(channel);
        if (listener != null) listener.onMethodCall(call, reply);
        else if (reply != null) reply.notImplemented();
    }
}
