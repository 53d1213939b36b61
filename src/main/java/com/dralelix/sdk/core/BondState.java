/*
 * Names a device bond state by integer code; fromValue finds the constant whose code equals the
 * input, passing UNSUPPORTED to Lookup.find as the fallback.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.util.Lookup;

public enum BondState
{
    NONE(10), BONDING(11), BONDED(12), UNSUPPORTED(-1);

    final int value;

    BondState(int value)
    {
        this.value = value;
    }

    public static BondState fromValue(int val)
    {
        return Lookup.find(
                BondState.class,
                bondState -> bondState.value == val,
                UNSUPPORTED);
    }
}
