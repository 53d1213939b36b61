/*
 * A property of one unit whose reads and writes are described by optional packet handlers. Giving
 * it a read handler marks it readable and adds it to a static map indexed by unit and then by the
 * handler's identifier, and getDraleLixPropertyForIdentifier looks that map up for incoming
 * packets. The map is shared by every instance, so registration in any constructor or setter is
 * visible to all lookups.
 */
package com.dralelix.sdk.core;

import android.util.SparseArray;

import com.dralelix.sdk.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * readable properties are also indexed per unit by the read handler's identifier for lookup from
 * incoming packets
 */
class DraleLixProperty extends DqProperty {
    /**
     * Keyed by the DQUnit object, so lookups rely on DQUnit's equals and hashCode; each
     * SparseArray is keyed by the read handler's identifier.
     */
    private static Map<DQUnit, SparseArray<DraleLixProperty>> propertiesByUnit = new HashMap<>();
    private PropertyHeader dataType;
    private PacketInfo readHandler;
    private PacketInfo writeHandler;

    DraleLixProperty(DQUnit unit, String name) {
        this(unit, name, null, null);
    }

    /**
     * Unlike setReadHandler and setWriteHandler, this constructor does not copy a handler's kind
     * into readKind or writeKind.
     */
    DraleLixProperty(DQUnit unit, String name, PacketInfo readHandler, PacketInfo writeHandler) {
        super(unit, name);
        if (readHandler != null) {
            this.readHandler = readHandler;
            this.readable = true;
            registerByIdentifier(unit);
        }
        if (writeHandler != null) {
            this.writeHandler = writeHandler;
            this.writable = true;
        }
    }

    private void registerByIdentifier(DQUnit unit) {
        SparseArray<DraleLixProperty> sparseArray = propertiesByUnit.get(unit);
        // The per-unit array is created on first registration, so a unit appears in the map as
        // soon as one property registers for it.
        if (sparseArray == null) {
            sparseArray = new SparseArray<>(1);
            propertiesByUnit.put(unit, sparseArray);
        }
        if (this.readHandler != null) {
            // a later property with the same identifier on the same unit replaces the earlier entry
            sparseArray.put(this.readHandler.identifier, this);
        }
    }

    PropertyHeader getDataType() {
        return this.dataType;
    }

    PacketInfo getReadHandler() {
        return this.readHandler;
    }

    PacketInfo getWriteHandler() {
        return this.writeHandler;
    }

    void setDataType(PropertyHeader dataType) {
        this.dataType = dataType;
    }

    void setReadHandler(PacketInfo readHandler) {
        this.readHandler = readHandler;
        // Passing null makes the property unreadable; registerByIdentifier then only makes sure
        // the unit's array exists and leaves any earlier entry in place.
        this.readable = readHandler != null;
        if (this.readable) {
            this.readKind = readHandler.kind;
        }
        registerByIdentifier(this.unit);
    }

    void setWriteHandler(PacketInfo writeHandler) {
        this.writeHandler = writeHandler;
        // Passing null makes the property non-writable and leaves writeKind as it was.
        this.writable = writeHandler != null;
        if (this.writable) {
            this.writeKind = writeHandler.kind;
        }
    }

    /**
     * Returns null after logging when the unit is null, has no registered properties, or has
     * nothing under this identifier; the short widens to the SparseArray's int key.
     */
    static DraleLixProperty getDraleLixPropertyForIdentifier(DQUnit unit, short identifier) {
        if (unit == null) {
            Logger.error("DraleLixProperty", "Called getDraleLixPropertyForIdentifier() with null DQUnit");
            return null;
        }
        SparseArray<DraleLixProperty> sparseArray = propertiesByUnit.get(unit);
        if (sparseArray == null) {
            Logger.warn("DraleLixProperty", "No DraleLixProperties found for DQUnit {}", unit.toString());
            return null;
        }
        DraleLixProperty draleLixProperty = sparseArray.get(identifier);
        if (draleLixProperty == null) {
            Logger.warn(
                    "DraleLixProperty",
                    "DraleLixProperty not found for identifier {} on DQUnit {}",
                    identifier,
                    unit.toString());
        }
        return draleLixProperty;
    }
}
