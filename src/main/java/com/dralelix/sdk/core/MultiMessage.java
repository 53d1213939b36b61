/*
 * Message whose frame bytes go to AbstractMessage and whose property collection is kept by
 * reference and returned unchanged by getItems.
 */
package com.dralelix.sdk.core;

import java.util.Collection;
import java.util.Vector;

public abstract class MultiMessage extends AbstractMessage
{
    private Collection<? extends DqProperty> items;

    MultiMessage(Vector<Byte> bytes, Collection<? extends DqProperty> items)
    {
        super(bytes);
        this.items = items;
    }

    public Collection<? extends DqProperty> getItems()
    {
        return items;
    }
}
