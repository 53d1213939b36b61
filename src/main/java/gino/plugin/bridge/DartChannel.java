/*
 * Sends SDK events to Dart, each as a named method call on one MethodChannel with a serialized
 * argument. Every send method posts its call to mainHandler instead of invoking it directly, so
 * callers may be on any thread while invokeMethod runs on the thread whose Looper the Handler was
 * bound to. Serialization also happens inside the posted task, on that thread, so the objects
 * passed in are read only when the task runs.
 */
package gino.plugin.bridge;

import android.os.Handler;

import com.dralelix.sdk.core.DataValue;
import com.dralelix.sdk.core.DqError;
import com.dralelix.sdk.core.DraleLixUnitWrapper;

import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class DartChannel {
   private final MethodChannel channel;
   private final Handler mainHandler;

   public final void sendDataReceived(final Map<String, ? extends List<? extends DataValue>> properties) {
      mainHandler.post(new Runnable() {
         @Override
         public final void run() {
            DartChannel.this.channel.invokeMethod("onDataReceived", Serializers.serialize(properties));
         }
      });
   }

   public final void sendConnectionFailed(final DraleLixUnitWrapper gino, final String vin, final DqError error) {
      this.mainHandler.post(new Runnable() {
         @Override
         public final void run() {
            // A null unit makes the "gino" entry null; the error is always serialized, so Dart
            // always gets a two-key map.
            Pair ginoPair = TuplesKt.to("gino", gino != null ? Serializers.serialize(gino, vin) : null);
            Pair errorPair = TuplesKt.to("error", Serializers.serialize(error));
            Pair[] pairs = new Pair[] {ginoPair, errorPair};
            DartChannel.this.channel.invokeMethod("onGinoConnectionFailed", MapsKt.mapOf(pairs));
         }
      });
   }

   public final void sendConnected(final DraleLixUnitWrapper gino, final String vin) {
      this.mainHandler.post(new Runnable() {
         @Override
         public final void run() {
            DartChannel.this.channel.invokeMethod("onGinoConnectionSuccess", Serializers.serialize(gino, vin));
         }
      });
   }

   public final void sendDisconnected(final DraleLixUnitWrapper gino, final String vin) {
      this.mainHandler.post(new Runnable() {
         @Override
         public final void run() {
            DartChannel.this.channel.invokeMethod("onGinoDisconnected", Serializers.serialize(gino, vin));
         }
      });
   }

   public final void sendDiscovered(final DraleLixUnitWrapper gino, final String vin) {
      this.mainHandler.post(new Runnable() {
         @Override
         public final void run() {
            DartChannel.this.channel.invokeMethod("onGinoDiscovered", Serializers.serialize(gino, vin));
         }
      });
   }

   public final void sendLog(final String message) {
      this.mainHandler.post(new Runnable() {
         @Override
         public final void run() {
            DartChannel.this.channel.invokeMethod("onGinoLog", message);
         }
      });
   }

   public final void sendInitialized(final boolean value) {
      mainHandler.post(new Runnable() {
         @Override
         public final void run() {
            DartChannel.this.channel.invokeMethod("onInitialized", value);
         }
      });
   }

   public DartChannel(MethodChannel channel) {
      this.channel = channel;
      // The no-argument Handler binds to the Looper of the thread that constructs this object and
      // throws if that thread has none, so that thread decides where every channel call runs.
      this.mainHandler = new Handler();
   }
}
