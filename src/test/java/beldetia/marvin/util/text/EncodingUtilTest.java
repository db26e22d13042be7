package beldetia.marvin.util.text;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.formats.cml.CMLImport;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class EncodingUtilTest {

    @Test
    public void aliasEscapesDecodedOnImport() throws Exception {
        // the record reader writes &#32; in an mrvAlias line as \u0020 (see CMLRecordReader.readLine)
        String cml = "<cml><molecule><atomArray atomID=\"a1 a2\" elementType=\"C Cl\"\n"
                + " mrvAlias=\"0 a\\u0020b\\u002E\"/></molecule></cml>";
        CMLImport imp = new CMLImport();
        imp.initMolImport(new MolInputStream(new ByteArrayInputStream(cml.getBytes("UTF-8"))));
        Molecule mol = imp.createMol();
        imp.readMol(mol);
        // Index 1 is the Cl atom; getting "a b." rather than "a" shows the alias list is split on
        // its one real space before the escapes are decoded.
        assertEquals("a b.", mol.getAtom(1).getAliasstr());
    }

    @Test
    public void unescapeLeavesOtherTextAlone() {
        assertEquals("a b0", EncodingUtil.unescape("a\\u0020b\\u0030"));
        // Two hex digits, a non-hex digit, a backslash-n and a trailing backslash all pass through
        // unchanged.
        assertEquals("\\n \\u12 \\u00g1 \\", EncodingUtil.unescape("\\n \\u12 \\u00g1 \\"));
    }
}
