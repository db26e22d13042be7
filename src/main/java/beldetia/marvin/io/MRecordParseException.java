package beldetia.marvin.io;

import beldetia.formats.MolFormatException;

/**
 * A record that cannot be parsed; the message names the record and the line.
 */
public class MRecordParseException extends MolFormatException {

    public MRecordParseException(MRecordReader.Position pos, String message) {
        super(where(pos) + message);
    }

    public MRecordParseException(MRecordReader.Position pos, Throwable cause) {
        super(where(pos) + (cause.getMessage() != null ? cause.getMessage() : cause.toString()));
        initCause(cause);
    }

    private static String where(MRecordReader.Position pos) {
        return "record " + pos.record + ", line " + pos.line + ": ";
    }
}
