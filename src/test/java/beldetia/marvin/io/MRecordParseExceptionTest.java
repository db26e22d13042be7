/*
 * Checks that reading past a truncated CML document reports the record number and line number in
 * the message and keeps the EOFException as the cause.
 */
package beldetia.marvin.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.marvin.io.formats.cml.CMLRecordReader;

import java.io.ByteArrayInputStream;
import java.io.EOFException;

import org.junit.Test;

public class MRecordParseExceptionTest {

    @Test
    public void truncatedInputNamesRecordAndLine() throws Exception {
        String cml = "<cml>\n<molecule id=\"m1\"></molecule>\n\n";
        CMLRecordReader r = new CMLRecordReader(new ByteArrayInputStream(cml.getBytes("UTF-8")), null);
        r.nextRecord();
        try {
            r.nextRecord();
            fail();
        } catch (MRecordParseException e) {
            assertEquals("record 2, line 3: unexpected end of file", e.getMessage());
            assertTrue(e.getCause() instanceof EOFException);
        }
    }
}
