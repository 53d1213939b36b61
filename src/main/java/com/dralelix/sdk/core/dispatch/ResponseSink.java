/*
 * Hands each delivered frame to the sink callback, wrapped without copying in a ByteBuffer.
 */
package com.dralelix.sdk.core.dispatch;

import com.dralelix.sdk.util.ResultCallback;

import java.nio.ByteBuffer;

public class ResponseSink {
    public ResultCallback<ByteBuffer> sink;

    public void deliver(byte[] bytes) {
        sink.onResult(ByteBuffer.wrap(bytes));
    }
}
