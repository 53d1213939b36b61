package com.dralelix.sdk.core;

import java.util.Collection;
import java.util.Vector;

public abstract class MultiMessage extends AbstractMessage
{
    private Collection<? extends ObjectValue> items;

    MultiMessage(Vector<Byte> bytes, Collection<? extends ObjectValue> items)
    {
        super(bytes);
        this.items = items;
    }

    public Collection<? extends ObjectValue> getItems()
    {
        return items;
    }
}
