/*
 * Sink contract: write count bytes from a Buffer, flush, close without checked exceptions, and
 * expose a Timeout.
 */
package app.bytes;

import java.io.Closeable;
import java.io.Flushable;

public interface BufferedSink extends Closeable, Flushable {

    Timeout timeout();

    @Override
    void close();

    void write(Buffer source, long count);

    @Override
    void flush();

}
