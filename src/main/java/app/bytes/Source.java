package app.bytes;

import java.io.Closeable;
import java.io.IOException;

/**
 * Pulls bytes into a Buffer. Unlike BufferedSink, its close may throw IOException.
 */
public interface Source extends Closeable {

    public long read(Buffer sink, long byteCount);

    Timeout timeout();

    @Override
    public void close() throws IOException;

}
