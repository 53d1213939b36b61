package com.dralelix.sdk.core;

import support.common.util.base.Collect;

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
        return Collect.find(
                BondState.class,
                bondState -> bondState.value == val,
                UNSUPPORTED);
    }
}
