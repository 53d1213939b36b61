package com.dralelix.sdk.core;

class IntPair
{
    Integer first;
    Integer second;

    IntPair(Integer index, Integer sequence)
    {
        this.first = index;
        this.second = sequence;
    }
}
