/*
 * Callbacks through which ProtocolParser delivers status, error, data and response frames, and
 * from which it learns the fixed notification length.
 */
package com.dralelix.sdk.core;

interface ParserListener {
    boolean onStatus(int channel, byte sequence);

    boolean onError(int channel, byte errorCode);

    boolean onData(byte[] bytes, int channel, byte sequence);

    boolean onResponse(byte[] bytes, int channel, byte sequence);

    int getNotificationLength();
}
