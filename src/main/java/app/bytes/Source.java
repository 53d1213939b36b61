package app.bytes;

import java.io.Closeable;
import java.io.IOException;

/**
 * Pulls bytes into a Buffer2. Unlike BufferedSink, its close may throw IOException.
 */
public interface Source extends Closeable {

    public long read(Buffer2 sink, long byteCount);

    Timeout timeout();

    @Override
    public void close() throws IOException;

}
