/*
 * Two boxed integers; ProtocolManager sums second as slot lengths.
 */
package com.dralelix.sdk.core;

class IntPair
{
    Integer first;
    Integer second;

    IntPair(Integer first, Integer second)
    {
        this.first = first;
        this.second = second;
    }
}
