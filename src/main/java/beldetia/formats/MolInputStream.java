package beldetia.formats;

import beldetia.marvin.io.PositionedInputStream;

import java.io.InputStream;

/**
 * Positioned input stream that molecule readers and record readers read from.
 */
public class MolInputStream extends PositionedInputStream {

    public MolInputStream(InputStream in) {
        super(in);
    }

    /** The format name tells what the caller expects to read; reading does not depend on it. */
    public MolInputStream(InputStream in, String format) {
        super(in);
    }
}
