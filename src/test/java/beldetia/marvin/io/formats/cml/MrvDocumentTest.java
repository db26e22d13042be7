/*
 * Tests MrvImport.readDocument building an MDocument from MRV text. It checks the object order and
 * the binding of points that name other objects by id, even when the named object comes later. It
 * also checks that atom-set references are found across structures, including R-group members, and
 * that document properties and the settings attributes on MDocument are read. Further cases cover
 * refilling a given document, a bare reaction without MDocument, and messages for malformed input.
 */
package beldetia.marvin.io.formats.cml;

import static org.junit.Assert.*;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.Molecule;
import beldetia.struc.PageSettings;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.graphics.MNameTextBox;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.struc.graphics.MTextBox;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

/** Reading MRV documents with MrvImport.readDocument. */
public class MrvDocumentTest {

    /**
     * Two bonded atoms: C at (0,0) in extra-label set 1 and O at (2,4).
     */
    private static final String MOL1 = "<molecule><atomArray>"
        + "<atom id=\"a1\" elementType=\"C\" x2=\"0\" y2=\"0\" mrvSetExtraLabelSeq=\"1\"/>"
        + "<atom id=\"a2\" elementType=\"O\" x2=\"2\" y2=\"4\"/>"
        + "</atomArray><bondArray><bond atomRefs2=\"a1 a2\" order=\"1\"/></bondArray></molecule>";

    /**
     * A one-atom molecule at the origin, used for movie frames, reaction parts and R-group
     * members.
     */
    private static String atom(String el) {
        return "<molecule><atomArray><atom id=\"a1\" elementType=\"" + el
            + "\" x2=\"0\" y2=\"0\"/></atomArray></molecule>";
    }

    private static MDocument read(String mrv) throws IOException {
        MrvImport imp = new MrvImport();
        imp.initMolImport(new MolInputStream(new ByteArrayInputStream(mrv.getBytes("UTF-8"))));
        // With null a new document is created. The refill test passes an existing one instead.
        return imp.readDocument(null);
    }

    /**
     * attrs go into the MDocument tag and body between its tags.
     */
    private static MDocument readDoc(String attrs, String body) throws IOException {
        return read("<?xml version=\"1.0\"?>\n<cml>\n<MDocument" + attrs + ">\n" + body
                    + "\n</MDocument>\n</cml>\n");
    }

    private static void assertFails(String attrs, String body, String message) throws IOException {
        try {
            readDoc(attrs, body);
            fail("no exception for " + message);
        } catch (MolFormatException e) {
            // Only a substring of the message is checked, so the wording around it may vary.
            assertTrue(e.getMessage(), e.getMessage().indexOf(message) >= 0);
        }
    }

    @Test
    public void readsDocument() throws IOException {
        // atomSetRGB gives set 1 a colour and set 2 the mode N. extraLabelSetRGB gives set 1 two
        // colours joined by |, and multipageSelectedPage is 2 in the file.
        MDocument doc = readDoc(" atomSetRGB=\"1:#ff0000,2:N\""
            + " extraLabelSetRGB=\"1:#ff0000|#00ff00\""
            + " multipageEnabled=\"true\" multipageSelectedPage=\"2\" multipageColumnCount=\"3\""
            + " atomSetFont=\"1:Times New Roman bold 14\"",
            "<propertyList>\n"
            + "  <property dictRef=\"viewEulerAngles\">\n"
            + "    <array dataType=\"xsd:double\" size=\"3\">10 20 30</array>\n  </property>\n"
            + "  <property dictRef=\"scale\">\n    <scalar dataType=\"xsd:double\">1.5</scalar>\n"
            + "  </property>\n</propertyList>\n"
            + "<MPolyline id=\"o1\">\n  <MMidPoint lineRef=\"o2\" pos=\"0\"/>\n"
            + "  <MPoint x=\"10\" y=\"0\"/><MRectanglePoint rectRef=\"o3\" pos=\"6\"/>\n"
            + "</MPolyline>\n"
            + "<MChemicalStruct>\n" + MOL1 + "\n</MChemicalStruct>\n"
            + "<MMoleculeMovie><MChemicalStruct>" + atom("N") + "</MChemicalStruct>"
            + "<MChemicalStruct>" + atom("S") + "</MChemicalStruct></MMoleculeMovie>\n"
            + "<MChemicalStruct>" + atom("R").replace("x2", "rgroupRef=\"1\" x2")
            + "<Rgroup rgroupID=\"1\">" + atom("Cl") + "</Rgroup></MChemicalStruct>\n"
            + "<MPolyline id=\"o2\"><MPoint x=\"0\" y=\"0\"/><MPoint x=\"4\" y=\"2\"/>"
            + "</MPolyline>\n"
            + "<MTextBox id=\"o3\"><Field name=\"text\">Hello</Field>"
            + "<MPoint x=\"0\" y=\"0\"/><MPoint x=\"1\" y=\"0\"/><MPoint x=\"1\" y=\"1\"/>"
            + "<MPoint x=\"0\" y=\"1\"/></MTextBox>\n"
            + "<MEFlow><MAtomSetPoint atomRefs=\"m1.a1 m1.a2\"/><MAtomSetPoint atomRefs=\"m3.a1\"/>"
            + "</MEFlow>");
        // main structure first, then the movie, then the rest in file order
        assertEquals(7, doc.getObjectCount());
        Molecule main = (Molecule) doc.getMainMoleculeGraph();
        assertEquals(2, main.getAtomCount());
        assertSame(main, ((MChemicalStruct) doc.getObject(0)).getMoleculeGraph());
        MMoleculeMovie movie = doc.getMoleculeMovie();
        assertSame(movie, doc.getObject(1));
        assertEquals(2, movie.getFrameCount());
        assertEquals(1, movie.getFrame(1).getAtomCount());
        MPolyline line1 = (MPolyline) doc.getObject(2);
        RgMolecule rg = (RgMolecule) ((MChemicalStruct) doc.getObject(3)).getMoleculeGraph();
        MPolyline line2 = (MPolyline) doc.getObject(4);
        assertEquals("Hello", ((MTextBox) doc.getObject(5)).getAttribute("text"));
        MEFlow flow = (MEFlow) doc.getObject(6);

        // the midpoint was named before its line: it is bound to it and follows it
        MMidPoint.Sticky mid = (MMidPoint.Sticky) line1.getPoints()[0];
        assertSame(line2, mid.getPolyline());
        assertEquals(2, mid.getX(), 1e-9);
        assertEquals(1, mid.getY(), 1e-9);
        line2.setPoints(new MPoint[] {new MPoint(0, 0, 0), new MPoint(8, 6, 0)});
        assertEquals(4, mid.getX(), 1e-9);
        // position 6 of a rectangle of 4 corners: the middle of the edge from corner 2 to corner 3
        MRectanglePoint.Sticky rp = (MRectanglePoint.Sticky) line1.getPoints()[2];
        assertSame(doc.getObject(5), rp.getRectangle());
        // Corners 2 and 3 of the text box are (1,1) and (0,1), giving (0.5, 1).
        assertEquals(0.5, rp.getX(), 1e-9);
        assertEquals(1, rp.getY(), 1e-9);

        // atom set points resolved over the document: m3 is the R-group member
        MAtomSetPoint p1 = (MAtomSetPoint) flow.getPoints()[0];
        assertSame(main.getAtom(1), p1.getAtoms()[1]);
        // The two referenced atoms sit at (0,0) and (2,4), so the set point lies at their mean
        // (1,2).
        assertEquals(1, p1.getX(), 1e-9);
        assertEquals(2, p1.getY(), 1e-9);
        MAtomSetPoint p2 = (MAtomSetPoint) flow.getPoints()[1];
        assertEquals(1, rg.getRgroupCount());
        assertSame(rg.getRgroupMember(0, 0).getAtom(0), p2.getAtoms()[0]);

        assertEquals(1.5, ((Number) doc.properties().getObject("scale")).doubleValue(), 1e-9);
        assertArrayEquals(new double[] {10, 20, 30},
                          (double[]) doc.properties().getObject("viewEulerAngles"), 1e-9);

        // settings: colours and modes per set, extra-label colours applied to the main atoms
        assertEquals(0xff0000, doc.getAtomSetRGB(1));
        assertEquals(1, doc.getAtomSetColorMode(1));
        assertEquals(2, doc.getAtomSetColorMode(2));
        MFont font = doc.getAtomSetFont(1);
        assertEquals("Times New Roman", font.getName());
        assertEquals(MFont.BOLD, font.getStyle());
        assertEquals(14, font.getSize(), 1e-9);
        // The two colours of set 1 are packed with the first in the high 32 bits.
        long rgbs = (0xff0000L << 32) | 0x00ff00L;
        assertEquals(rgbs, doc.getExtraLabelSetRGBs(1));
        // Set 0 has no entry and reports a negative value.
        assertTrue(doc.getExtraLabelSetRGBs(0) < 0);
        // Only atom 0 has mrvSetExtraLabelSeq 1, so only it gets the set's colours. Atom 1 keeps
        // 0.
        assertEquals(rgbs, main.getAtom(0).getExtraLabelColor());
        assertEquals(0, main.getAtom(1).getExtraLabelColor());
        PageSettings ps = doc.getPageSettings();
        assertTrue(ps.isEnabled());
        // The page is 2 in the file and 1 here, so it is stored counted from zero.
        assertEquals(1, ps.getSelectedPage());
        assertEquals(3, ps.getColumnCount());
    }

    @Test
    public void refillsGivenDocument() throws IOException {
        MDocument doc = readDoc("", "<MChemicalStruct>" + MOL1 + "</MChemicalStruct><MPolyline/>");
        MrvImport imp = new MrvImport();
        // The new input is a bare molecule without MDocument. Reading it into doc replaces the
        // earlier structure and polyline with one object and marks the format as mrv.
        imp.initMolImport(new MolInputStream(new ByteArrayInputStream(
            ("<cml>" + atom("N") + "</cml>").getBytes("UTF-8"))));
        assertSame(doc, imp.readDocument(doc));
        assertEquals(1, doc.getObjectCount());
        assertEquals(1, ((Molecule) doc.getMainMoleculeGraph()).getAtomCount());
        assertEquals("mrv", doc.getInputFormat());
    }

    @Test
    public void bareReactionIsReadAsReaction() throws IOException {
        MDocument doc = read("<cml><reaction><reactantList>" + atom("C") + "</reactantList>"
            + "<productList>" + atom("O") + "</productList></reaction></cml>");
        RxnMolecule rxn = (RxnMolecule) doc.getMainMoleculeGraph();
        assertEquals(1, rxn.getComponentCount(RxnMolecule.REACTANTS));
        assertEquals(1, rxn.getComponentCount(RxnMolecule.PRODUCTS));
    }

    @Test
    public void propertyWithoutWhiteSpace() throws IOException {
        // The scalar has no dataType and no surrounding white space, yet it is still read as the
        // number 2.5.
        MDocument doc = readDoc("", "<propertyList><property dictRef=\"scale\">"
            + "<scalar>2.5</scalar></property></propertyList>");
        assertEquals(2.5, ((Number) doc.properties().getObject("scale")).doubleValue(), 1e-9);
    }

    @Test
    public void nameTextBoxKeepsAutoResizeFlag() throws IOException {
        MDocument doc = readDoc("", "<MNameTextBox autoResize=\"true\"><MPoint x=\"1\" y=\"1\"/>"
            + "</MNameTextBox><MNameTextBox autoResize=\"false\"/>");
        assertTrue(((MNameTextBox) doc.getObject(1)).isAutoResize());
        assertFalse(((MNameTextBox) doc.getObject(2)).isAutoResize());
        // autoResize accepts only true and false, so "yes" is rejected.
        assertFails("", "<MNameTextBox autoResize=\"yes\"/>", "autoResize");
    }

    @Test
    public void badInputIsRejected() throws IOException {
        String flow = "<MChemicalStruct>" + MOL1
            + "</MChemicalStruct><MEFlow><MAtomSetPoint atomRefs=";
        // The cases: a colour entry without its colon, an atom reference not starting with m, a
        // reference to a missing molecule, page 0, and a non-integer R-group id.
        assertFails(" atomSetRGB=\"1#ff0000\"", "", "\"atomSetRGB\" is in bad format");
        assertFails("", flow + "\"x1.a1\"/></MEFlow>", "does not start with character `m'");
        assertFails("", flow + "\"m2.a1\"/></MEFlow>", "cannot find atom \"m2.a1\"");
        assertFails(" multipageSelectedPage=\"0\"", "", "positive integer expected");
        assertFails("", "<MChemicalStruct>" + MOL1 + "<Rgroup rgroupID=\"one\">" + atom("C")
                    + "</Rgroup></MChemicalStruct>", "Rgroup ID \"one\" is not an integer");
    }
}
