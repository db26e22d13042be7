/*
 * Checks option handling: a CML record reader keeps the text after the "cml:" format prefix as its
 * options and gives null when there is none, and splitFileAndOptions splits a file name from its
 * options at the colon.
 */
package beldetia.formats;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import beldetia.marvin.io.formats.cml.CMLRecordReader;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class MFileFormatUtilTest {

    private static CMLRecordReader reader(String options) throws Exception {
        // Feeds a minimal CML document from memory; only the options are checked, no records are
        // read.
        return new CMLRecordReader(new ByteArrayInputStream("<cml>\n<molecule/>\n</cml>\n".getBytes("UTF-8")), options);
    }

    @Test
    public void recordReaderKeepsOptionsAfterFormat() throws Exception {
        assertEquals("a:b", reader("cml:a:b").getOptions());
        assertNull(reader("cml").getOptions());
        assertNull(reader(null).getOptions());
    }

    @Test
    public void splitFileAndOptions() {
        assertArrayEquals(new String[] {"in.mrv", "opts"}, MFileFormatUtil.splitFileAndOptions("in.mrv:opts"));
        assertArrayEquals(new String[] {"in.mrv", null}, MFileFormatUtil.splitFileAndOptions("in.mrv"));
    }
}
