package beldetia.marvin.io;

import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MProgressMonitor;

import java.io.IOException;

/**
 * Reads a multi-record input one record at a time.
 */
public interface MRecordReader {

    /** Where in the input a record reader is: record number (from 1) and line number. */
    class Position {
        final int record;
        final int line;

        public Position(int record, int line) {
            this.record = record;
            this.line = line;
        }
    }

    /** Returns the next record, or null when there are no more. */
    MRecord nextRecord() throws MRecordParseException, IOException;

    /** Steps over the next record without parsing it; null when there are no more. */
    MRecord skipRecord() throws MRecordParseException, IOException;

    /** The format name of the input as found while reading. */
    String getRecognizedFormat();

    String getOptions();

    MolInputStream getMolInputStream();

    /** The reader this one reads through, or null. */
    MRecordReader getEncapsulatedReader();

    void setProgressMonitor(MProgressMonitor monitor);

    int getRecordCount();

    int getLineCount();

    long getFilePointer();

    boolean isSeekable();

    /** Moves to byte position fpos, at line lineNo, as record number recNo. */
    void seek(long fpos, int lineNo, int recNo) throws IOException;

    void close();
}
