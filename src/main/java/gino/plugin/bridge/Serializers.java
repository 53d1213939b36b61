package gino.plugin.bridge;

import com.dralelix.sdk.core.DataValue;
import com.dralelix.sdk.core.DqError;
import com.dralelix.sdk.core.DraleLixUnitWrapper;

import java.util.ArrayList;
import java.util.Collection;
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
   public static final String description(DraleLixUnitWrapper $this$description) {
      StringBuilder builder = new StringBuilder();
      String name = $this$description.getName();
      return builder.append(name).append(" [").append($this$description.isReady() ? '+' : '-').append(' ').append($this$description.isConnected() ? '+' : '-').append(']').toString();
   }

   public static final Map<String, ?> serialize(DataValue $this$serialize) {
      // Keys are fixed strings. mapOf keeps this insertion order, and all five entries are always
      // present.
      Pair[] pairs = new Pair[]{TuplesKt.to("timestamp", $this$serialize.getTimestamp()), TuplesKt.to("doubleValue", $this$serialize.getNumber()), TuplesKt.to("stringValue", $this$serialize.getText()), TuplesKt.to("boolValue", $this$serialize.getFlag()), TuplesKt.to("rawValue", $this$serialize.getBytes())};
      return MapsKt.mapOf(pairs);
   }

   public static final Map<String, ?> serialize(DqError $this$serialize) {
      Pair[] pairs = new Pair[]{TuplesKt.to("code", $this$serialize.code), TuplesKt.to("description", $this$serialize.message)};
      return MapsKt.mapOf(pairs);
   }

   public static final Map<String, ?> serialize(DraleLixUnitWrapper $this$serialize, String vin) {
      // vin comes from the caller, not from the unit, and is sent as given.
      Pair[] pairs = new Pair[]{TuplesKt.to("isConnected", $this$serialize.isConnected()), TuplesKt.to("isReady", $this$serialize.isReady()), TuplesKt.to("name", $this$serialize.getName()), TuplesKt.to("serial", $this$serialize.getSerialNumber()), TuplesKt.to("vin", vin)};
      return MapsKt.mapOf(pairs);
   }

   public static final Map<String, List<Map<String, ?>>> serialize(Map<String, ? extends List<? extends DataValue>> $this$serialize) {
      // LinkedHashMap keeps the input's key iteration order in the output.
      Map<String, List<Map<String, ?>>> serializedResult = new LinkedHashMap<>();

      for (Map.Entry<String, ? extends List<? extends DataValue>> entry : $this$serialize.entrySet()) {
         String integralName = entry.getKey();
         Iterable<? extends DataValue> values = entry.getValue();
         // Pre-sized to the list's size, or to 10 when the values are not a Collection.
         Collection<Map<String, ?>> localCollection = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(values, 10));

         for (DataValue it : values) {
            localCollection.add(serialize(it));
         }

         // Every input key appears in the output. An empty value list gives an empty list, not a
         // missing key.
         serializedResult.put(integralName, (List<Map<String, ?>>) localCollection);
      }

      return serializedResult;
   }
}
