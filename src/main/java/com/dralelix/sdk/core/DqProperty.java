/*
 * Carries one object property's metadata. Only the name is fixed at construction; package code
 * sets the label, access flags and value kinds directly on the fields.
 */
package com.dralelix.sdk.core;

/**
 * A property of an object: its name, the unit that serves it, and whether it can be read and
 * written. The read and write data kinds are kept as readKind and writeKind.
 */
public abstract class DqProperty {
    DQUnit unit;
    String label;
    boolean readable;
    boolean writable;
    ValueType readKind;
    ValueType writeKind;
    private final String name;

    DqProperty(DQUnit unit, String name) {
        this.unit = unit;
        this.name = name;
    }

    /**
     * The property name, which is also its key in the object's property map.
     */
    public String getObjectId() {
        return name;
    }

    /**
     * Returns the unit object itself, or null when the property was built without one.
     */
    public DQUnit getUnitId() {
        return unit;
    }

    public boolean isReadable() {
        return readable;
    }

    public boolean isWritable() {
        return writable;
    }

    /**
     * True while the unit that serves this property is connected.
     */
    public boolean isUnitOnline() {
        // A property with no unit counts as offline.
        return unit != null && unit.connected;
    }

    /**
     * The data kind of the read configuration.
     */
    public ValueType getMinValue() {
        return readKind;
    }
}
