package com.dralelix.sdk.core;

interface ParserListener {
    boolean onStatus(int channel, byte b);

    boolean onError(int channel, byte b);

    boolean onData(byte[] bytes, int channel, byte b);

    boolean onResponse(byte[] bytes, int channel, byte b);

    int getNotificationLength();
}
