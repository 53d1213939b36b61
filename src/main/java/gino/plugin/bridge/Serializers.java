/*
 * Turns SDK data values, errors and unit wrappers into string-keyed maps built with Kotlin's
 * mapOf. It also turns a name-keyed map of value lists into a map of lists of those value maps.
 * The list form calls the single-value serialize for each element, so both forms share one key
 * layout. description gives a one-line text form of a unit's state.
 */
package gino.plugin.bridge;

import com.dralelix.sdk.core.DataValue;
import com.dralelix.sdk.core.DqError;
import com.dralelix.sdk.core.DraleLixUnitWrapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

public final class Serializers {
   /**
    * Gives the name plus the ready and connected flags as '+' or '-'; for example, ready but not
    * connected gives "name [+ -]".
    */
   public static final String description(DraleLixUnitWrapper unit) {
      return new StringBuilder().append(unit.getName()).append(" [").append(unit.isReady() ? '+' : '-').append(' ').append(unit.isConnected() ? '+' : '-').append(']').toString();
   }

   public static final Map<String, ?> serialize(DataValue value) {
      // Keys are fixed strings. mapOf keeps this insertion order, and all five entries are always
      // present.
      Pair[] pairs = new Pair[]{TuplesKt.to("timestamp", value.getTimestamp()), TuplesKt.to("doubleValue", value.getNumber()), TuplesKt.to("stringValue", value.getText()), TuplesKt.to("boolValue", value.getFlag()), TuplesKt.to("rawValue", value.getBytes())};
      return MapsKt.mapOf(pairs);
   }

   /**
    * Reads the public fields code and message directly. The message goes out under the key
    * "description", not "message".
    */
   public static final Map<String, ?> serialize(DqError error) {
      Pair[] pairs = new Pair[]{TuplesKt.to("code", error.code), TuplesKt.to("description", error.message)};
      return MapsKt.mapOf(pairs);
   }

   /**
    * Flags are read from the unit at call time, so the map is a snapshot that later state changes
    * do not alter.
    */
   public static final Map<String, ?> serialize(DraleLixUnitWrapper unit, String vin) {
      // vin comes from the caller, not from the unit, and is sent as given.
      Pair[] pairs = new Pair[]{TuplesKt.to("isConnected", unit.isConnected()), TuplesKt.to("isReady", unit.isReady()), TuplesKt.to("name", unit.getName()), TuplesKt.to("serial", unit.getSerialNumber()), TuplesKt.to("vin", vin)};
      return MapsKt.mapOf(pairs);
   }

   /**
    * Overload resolution picks the DataValue serialize for each element. The result's outer map
    * has exactly the input's keys.
    */
   public static final Map<String, List<Map<String, ?>>> serialize(Map<String, ? extends List<? extends DataValue>> properties) {
      // LinkedHashMap keeps the input's key iteration order in the output.
      Map<String, List<Map<String, ?>>> serializedResult = new LinkedHashMap<>();

      // A null properties map fails here with a NullPointerException, since entrySet is called on
      // it without a check.
      for (Map.Entry<String, ? extends List<? extends DataValue>> entry : properties.entrySet()) {
         String name = entry.getKey();
         Iterable<? extends DataValue> values = entry.getValue();
         // Pre-sized to the list's size, or to 10 when the values are not a Collection.
         List<Map<String, ?>> serializedValues = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(values, 10));

         for (DataValue it : values) {
            serializedValues.add(serialize(it));
         }

         // Every input key appears in the output. An empty value list gives an empty list, not a
         // missing key.
         serializedResult.put(name, serializedValues);
      }

      return serializedResult;
   }
}
