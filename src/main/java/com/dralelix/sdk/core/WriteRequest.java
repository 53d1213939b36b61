/*
 * Holds the property values of a write, which DQManager passes to onWriteResult; the constructor
 * leaves them null.
 */
package com.dralelix.sdk.core;

import java.util.Map;

public class WriteRequest extends AbstractMessage
{
    private Map<? extends DqProperty, ? extends DataValue> values;

    public Map<? extends DqProperty, ? extends DataValue> getValues()
    {
        return values;
    }

    protected WriteRequest()
    {
        super(null);
    }
}
