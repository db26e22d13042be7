package beldetia.marvin.io;

import beldetia.struc.MPropertyContainer;

/**
 * One record of a multi-record file: its byte range and start line in the input, its text, the
 * properties read from it and its line table.
 */
public class MRecord {

    private final long startPosition;
    private final long endPosition;
    private final int startLine;
    private final String text;
    private final int[] lines;

    /** Properties of the record; subclasses may fill it lazily. */
    protected MPropertyContainer properties;

    public MRecord(long startPosition, long endPosition, int startLine, String text,
                   MPropertyContainer properties, int[] lines) {
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.startLine = startLine;
        this.text = text;
        this.properties = properties;
        this.lines = lines;
    }

    public long getStartPosition() {
        return startPosition;
    }

    /** The input line at the start position. */
    public int getStartLine() {
        return startLine;
    }

    public long getEndPosition() {
        return endPosition;
    }

    /** The record's text, or null for a skipped record. */
    public String getString() {
        return text;
    }

    public MPropertyContainer getPropertyContainer() {
        return properties;
    }
}
