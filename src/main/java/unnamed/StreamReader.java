package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Character source of a page parser: wraps the stream holding the page text and counts the bytes
 * read, so the caller can close it (StringUtil.close) and see how far parsing got.
 */
public final class StreamReader extends InputStream {

    private InputStream in;

    /** Bytes read so far. */
    public int position = 0;

    public StreamReader(InputStream in) {
        this.in = in;
    }

    public final int read() throws IOException {
        if (in == null) {
            return -1;
        }
        int b = in.read();
        // The -1 at the end of the stream is not counted.
        if (b >= 0) {
            position++;
        }
        return b;
    }

    public final int read(byte[] buf, int off, int len) throws IOException {
        // After close() the wrapped stream is gone, so reads report the end of the stream.
        if (in == null) {
            return -1;
        }
        int n = in.read(buf, off, len);
        // Only a positive count is added; the -1 at the end would lower the position.
        if (n > 0) {
            position += n;
        }
        return n;
    }

    public final int available() throws IOException {
        return in == null ? 0 : in.available();
    }

    public final void close() throws IOException {
        if (in != null) {
            in.close();
            in = null;
        }
    }
}
