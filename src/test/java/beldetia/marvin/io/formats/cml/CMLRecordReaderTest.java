/*
 * Tests CMLRecordReader, which splits a CML or MRV stream into records: molecule elements for
 * plain CML and MDocument elements in the MRV case below. It also exposes the text before and
 * after the records as header and footer. Each record's propertyList is taken out of its text and
 * parsed into a property container, and the reader tracks byte positions, line numbers and record
 * counts. The tests also rebuild a standalone document from header, record and footer and read it
 * with CMLImport.
 */
package beldetia.marvin.io.formats.cml;

import static org.junit.Assert.*;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;
import beldetia.util.LongVector;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.Test;

public class CMLRecordReaderTest {

    /**
     * Expected text of record m2. Its propertyList is missing because it goes to the property
     * container, while &amp; and the line breaks stay as written.
     */
    private static final String M2 = "<molecule id=\"m2\" title=\"a &amp; b\">\n"
            + " <atomArray><atom id=\"a1\" elementType=\"C\"/><atom id=\"a2\"\n"
            + "   elementType=\"O\"/></atomArray>\n</molecule>\n";
    /**
     * The comment contains a molecule tag and é, and the title has é too, so byte offsets differ
     * from character offsets. The properties cover a string with entities, a titled double, a
     * comma-delimited array split across lines, an untyped array and an ENTITY scalar.
     */
    private static final String CML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<cml xmlns=\"http://www.xml-cml.org/schema\">\n"
            + "<!-- three <molecule> records, \u00e9 -->\n"
            + "<molecule id=\"m1\" title=\"\u00e9\">\n <atomArray><atom id=\"a1\" elementType=\"C\"/></atomArray>\n</molecule>\n"
            + "<molecule id=\"m2\" title=\"a &amp; b\">\n <propertyList>\n"
            + "  <property dictRef=\"name\"><scalar dataType=\"xsd:string\">eth &lt;1&gt;</scalar></property>\n"
            + "  <property title=\"mass\"><scalar dataType=\"double\">30.5</scalar></property>\n"
            + "  <property dictRef=\"xyz\"><array dataType=\"xsd:double\" size=\"3\" delimiter=\",\">1,2\n"
            + "   3</array></property>\n"
            + "  <property dictRef=\"tags\"><array size=\"2\">a b</array></property>\n"
            + "  <property dictRef=\"e\"><scalar dataType=\"ENTITY\">MProp:double[]:4 5</scalar></property>\n"
            + " </propertyList>\n"
            + " <atomArray><atom id=\"a1\" elementType=\"C\"/><atom id=\"a2\"\n   elementType=\"O\"/></atomArray>\n</molecule>\n"
            + "<molecule id=\"m3\"><atomArray><atom id=\"a1\" elementType=\"N\"/></atomArray></molecule>\n"
            + "</cml>\n";

    private static CMLRecordReader reader(String s) throws Exception {
        // The format hint is "cml", but the reader decides the format from the content, as the mrv
        // test shows.
        return new CMLRecordReader(new ByteArrayInputStream(s.getBytes("UTF-8")), "cml");
    }

    private static void assertM2Props(MPropertyContainer p) {
        // Keys keep document order and come from dictRef, or from title when dictRef is absent.
        // The ENTITY value after "MProp:double[]:" is parsed as the doubles 4 and 5.
        assertEquals(Arrays.asList("name", "mass", "xyz", "tags", "e"), Arrays.asList(p.getKeys()));
        assertEquals("eth <1>", p.getObject("name"));
        assertEquals(30.5, (Double) p.getObject("mass"), 0);
        assertArrayEquals(new double[] {1, 2, 3}, (double[]) p.getObject("xyz"), 0);
        assertEquals("a b", p.getObject("tags")); // array without dataType: kept as text
        assertArrayEquals(new double[] {4, 5}, (double[]) p.getObject("e"), 0);
    }

    @Test
    public void readsRecordsOfCmlFile() throws Exception {
        CMLRecordReader r = reader(CML);
        assertEquals("cml", r.getRecognizedFormat());
        assertEquals("cml", r.getRootElement());
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", r.getXmlDeclarationHeader());
        assertEquals("<molecule id=\"m1\" title=\"\u00e9\">\n <atomArray><atom id=\"a1\" elementType=\"C\"/>"
                + "</atomArray>\n</molecule>\n", r.nextRecord().getString());
        MRecord m2 = r.nextRecord();
        assertEquals(M2, m2.getString());
        assertM2Props(m2.getPropertyContainer());
        assertEquals(18, r.getLineCount());
        // a record starts where the one before it ends, after its closing tag on line 6
        int end1 = CML.getBytes("UTF-8").length - CML.substring(CML.indexOf("</molecule>") + 11).getBytes("UTF-8").length;
        assertEquals(end1, m2.getStartPosition());
        // The start line is 6 rather than 7, the line of m2's opening tag, because the record
        // starts where m1 ends.
        assertEquals(6, m2.getStartLine());
        assertTrue(r.nextRecord().getString().startsWith("<molecule id=\"m3\">"));
        assertNull(r.nextRecord());
        // The count of 3 stays after nextRecord returns null.
        assertEquals(3, r.getRecordCount());

        // The header plus one record plus the footer is a document that CMLImport reads on its
        // own: C and O.
        String doc = r.getHeaderAsString() + m2.getString() + r.getFooterAsString();
        CMLImport imp = new CMLImport();
        imp.initMolImport(new MolInputStream(new ByteArrayInputStream(doc.getBytes("UTF-8"))));
        Molecule mol = imp.createMol();
        assertTrue(imp.readMol(mol));
        assertEquals(2, mol.getAtomCount());
        assertEquals(6, mol.getAtom(0).getAtno());
        assertEquals(8, mol.getAtom(1).getAtno());
    }

    @Test
    public void detectsPositionsAndSeeksBack() throws Exception {
        CMLRecordReader r = reader(CML);
        IntVector lines = new IntVector();
        // The lines vector gets the 1-based line of each opening tag: 4, 7 and 19. pos gets a
        // start and an end per record, so 3 records give 6 values.
        LongVector pos = r.detectRecordPositions(lines);
        assertEquals("[4, 7, 19]", Arrays.toString(lines.toArray()));
        assertEquals(6, pos.size());
        byte[] b = CML.getBytes("UTF-8");
        // start and end are byte positions of the opening tag and of the last byte of the record
        String second = new String(b, (int) pos.get(2), (int) (pos.get(3) - pos.get(2) + 1), "UTF-8");
        assertTrue(second, second.startsWith("<molecule id=\"m2\"") && second.endsWith("O\"/></atomArray>\n</molecule>"));

        // Seeking to record 1 (the second) with its line lets nextRecord go on as if the first had
        // been read. The line and record counts match the sequential run.
        r.seek(pos.get(2), lines.get(1), 1);
        MRecord m2 = r.nextRecord();
        assertEquals(M2, m2.getString());
        assertM2Props(m2.getPropertyContainer());
        assertEquals(18, r.getLineCount());
        assertEquals(2, r.getRecordCount());
    }

    @Test
    public void readsMrvHeaderAndDocuments() throws Exception {
        // The MHead/MarvinGUI mprops become the reader's Marvin properties and are not a record.
        // Each MDocument is one record.
        CMLRecordReader r = reader("<?xml version=\"1.0\"?>\n<cml version=\"x\">\n<MHead><MarvinGUI>\n"
                + " <mprop name=\"scale\" value=\"1.5\" dataType=\"xsd:double\"/>\n"
                + " <mprop name=\"label\" value=\"x &lt; y\"/>\n</MarvinGUI></MHead>\n"
                + "<MDocument><MChemicalStruct><molecule molID=\"m1\"><atomArray\n"
                + "  mrvAlias=\"R&#32;1\"\n  atomID=\"a1\" elementType=\"C\"/></molecule></MChemicalStruct></MDocument>\n"
                + "<MDocument><MChemicalStruct><molecule molID=\"m2\"><propertyList><property dictRef=\"p\">"
                + "<scalar>v</scalar></property></propertyList></molecule></MChemicalStruct></MDocument>\n</cml>\n");
        assertEquals("mrv", r.getRecognizedFormat());
        MPropertyContainer p = r.getMarvinProperties();
        assertEquals(Arrays.asList("scale", "label"), Arrays.asList(p.getKeys()));
        // An mprop with dataType xsd:double becomes a Double, and the label's &lt; is decoded.
        assertEquals(1.5, (Double) p.getObject("scale"), 0);
        assertEquals("x < y", p.getObject("label"));
        assertTrue(r.getHeaderAsString().endsWith("</MarvinGUI></MHead>\n"));
        // the reader's readLine override applies to the continuation lines of a tag
        assertTrue(r.nextRecord().getString().contains("mrvAlias=\"R\\u00201\""));
        // Records are MDocuments here, and a property inside the nested molecule still reaches the
        // record's container.
        assertEquals("v", r.nextRecord().getPropertyContainer().getObject("p"));
        assertNull(r.nextRecord());
    }

    @Test
    public void reportsErrors() throws Exception {
        CMLRecordReader r = null;
        // a record counts whether it was read or skipped
        for (int skip = 0; skip < 2; skip++) {
            r = reader("<cml>\n<molecule id=\"m1\"><atomArray/></molecule>\n</foo>\n</cml>\n");
            if (skip == 0) {
                r.nextRecord();
            } else {
                r.skipRecord();
            }
            try {
                r.nextRecord();
                fail();
            } catch (MRecordParseException e) {
                assertEquals("record 2, line 3: unexpected </foo>", e.getMessage());
            }
        }
        // The ENTITY scalar lacks the "MProp:" prefix.
        r = reader("<cml>\n<molecule><propertyList><property dictRef=\"e\">"
                + "<scalar dataType=\"ENTITY\">double:1</scalar></property></propertyList></molecule>\n</cml>\n");
        try {
            r.nextRecord();
            fail();
        } catch (MRecordParseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("does not start with \"MProp:\""));
        }
        // an mprop without value spoils only the header's properties
        r = reader("<cml>\n<MHead><MarvinGUI><mprop name=\"a\"/></MarvinGUI></MHead>\n"
                + "<MDocument><x/></MDocument>\n</cml>\n");
        assertNull(r.getMarvinProperties());
        assertEquals("<MDocument><x/></MDocument>\n", r.nextRecord().getString());
    }
}
