package beldetia.marvin.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Input stream that counts bytes and lines and reads text lines. It keeps every byte read from the
 * underlying stream in memory, so it can seek back to any position read before.
 */
public class PositionedInputStream extends InputStream {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final InputStream in;
    private byte[] buf = new byte[8192];
    private int count;   // bytes held in buf
    private int pos;     // file pointer
    private int lines;   // lines read
    private boolean eof;

    public PositionedInputStream(InputStream in) {
        this.in = in;
    }

    /** Reads from the underlying stream until buf holds the byte at p; false at end of input. */
    private boolean fill(int p) throws IOException {
        while (p >= count && !eof) {
            if (count == buf.length) {
                byte[] b = new byte[2 * buf.length];
                System.arraycopy(buf, 0, b, 0, count);
                buf = b;
            }
            int n = in.read(buf, count, buf.length - count);
            if (n < 0) {
                eof = true;
            } else {
                count += n;
            }
        }
        return p < count;
    }

    public int read() throws IOException {
        if (!fill(pos)) {
            return -1;
        }
        int b = buf[pos++] & 0xff;
        if (b == '\n') {
            lines++;
        }
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (!fill(pos)) {
            return -1;
        }
        int n = Math.min(len, count - pos);
        for (int i = 0; i < n; i++) {
            if ((b[off + i] = buf[pos++]) == '\n') {
                lines++;
            }
        }
        return n;
    }

    /**
     * Reads a line of UTF-8 text and returns it without its "\n" or "\r\n" terminator, or null at
     * the end of input.
     */
    public String readLine() throws IOException {
        if (!fill(pos)) {
            return null;
        }
        int start = pos;
        while (fill(pos) && buf[pos] != '\n') {
            pos++;
        }
        int end = pos;
        if (pos < count) {
            pos++;
        }
        if (end > start && buf[end - 1] == '\r') {
            end--;
        }
        lines++;
        return new String(buf, start, end - start, UTF8);
    }

    /** Number of lines read, that is the number (counted from 1) of the line read last. */
    public int getLineCount() {
        return lines;
    }

    public long getFilePointer() {
        return pos;
    }

    public boolean isSeekable() {
        return true;
    }

    /**
     * Moves to byte position fpos, which lies in line number line (counted from 1): the next
     * readLine returns the rest of that line and counts it as line number line.
     */
    public void seek(long fpos, int line) throws IOException {
        fill((int) fpos - 1);
        pos = (int) Math.min(fpos, count);
        lines = line - 1;
    }

    public void close() throws IOException {
        in.close();
    }
}
