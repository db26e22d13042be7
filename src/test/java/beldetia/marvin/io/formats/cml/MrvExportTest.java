package beldetia.marvin.io.formats.cml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolInputStream;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MrvExportTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String doc(String struct) {
        return "<?xml version=\"1.0\"?>\n<cml><MDocument><MChemicalStruct>\n" + struct
            + "</MChemicalStruct></MDocument></cml>\n";
    }

    private static String print(String mrv) throws Exception {
        MrvImport imp = new MrvImport();
        imp.initMolImport(new MolInputStream(new ByteArrayInputStream(mrv.getBytes("UTF-8"))));
        return ((Molecule) imp.readDocument(null).getMainMoleculeGraph()).toFormat("mrv");
    }

    /** Prints the structure, reads the print back and checks that it prints the same text. */
    private static String roundTrip(String mrv, String[] expected) throws Exception {
        String out = print(mrv);
        for (int i = 0; i < expected.length; i++) {
            assertTrue(expected[i] + " in\n" + out, out.indexOf(expected[i]) >= 0);
        }
        assertEquals(out, print(out));
        return out;
    }

    @Test
    public void mainPrintsMainStructure() throws Exception {
        File f = tmp.newFile("in.mrv");
        FileOutputStream fo = new FileOutputStream(f);
        fo.write(doc("<molecule molID=\"m1\" title=\"A &amp; B\"><atomArray>\n"
            + "<atom id=\"a1\" elementType=\"C\" x2=\"0\" y2=\"0\"/>\n"
            + "<atom id=\"a2\" elementType=\"N\" formalCharge=\"1\" x2=\"1.54\" y2=\"0\"/>\n"
            + "<atom id=\"a3\" elementType=\"O\" formalCharge=\"-1\" x2=\"2.31\" y2=\"1.33\"/>\n"
            + "<atom id=\"a4\" elementType=\"C\" isotope=\"13\" x2=\"-0.77\" y2=\"1.33\"/>\n"
            + "<atom id=\"a5\" elementType=\"C\" radical=\"monovalent\" x2=\"-0.77\" y2=\"-1.33\"/>\n"
            + "<atom id=\"a6\" elementType=\"C\" sgroupRef=\"sg1\" x2=\"0\" y2=\"-1.54\"/>\n"
            + "<atom id=\"a7\" elementType=\"O\" sgroupRef=\"sg1\" x2=\"1.33\" y2=\"-2.31\"/>\n"
            + "<atom id=\"a8\" elementType=\"O\" sgroupRef=\"sg1\" x2=\"-1.33\" y2=\"-2.31\"/>\n"
            + "</atomArray><bondArray>\n"
            + "<bond atomRefs2=\"a1 a2\" order=\"1\"><bondStereo>W</bondStereo></bond>\n"
            + "<bond atomRefs2=\"a2 a3\" order=\"1\"/><bond atomRefs2=\"a1 a4\" order=\"1\"/>\n"
            + "<bond atomRefs2=\"a1 a5\" order=\"1\"/><bond atomRefs2=\"a1 a6\" order=\"1\"/>\n"
            + "<bond atomRefs2=\"a6 a7\" order=\"2\"/><bond atomRefs2=\"a6 a8\" order=\"1\"/>\n"
            + "</bondArray><molecule id=\"sg1\" role=\"SuperatomSgroup\" title=\"COOH\"/></molecule>\n")
            .getBytes("UTF-8"));
        fo.close();
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            MrvImport.main(new String[] {f.getPath()});
        } finally {
            System.setOut(out);
        }
        String nl = System.getProperty("line.separator");
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<cml>\n<MDocument>\n<MChemicalStruct>\n"
            + "<molecule molID=\"m1\" title=\"A &amp; B\">\n<atomArray>\n"
            + "<atom id=\"a1\" elementType=\"C\" x2=\"0\" y2=\"0\" hydrogenCount=\"0\"/>\n"
            + "<atom id=\"a2\" elementType=\"N\" x2=\"1.54\" y2=\"0\" formalCharge=\"1\" hydrogenCount=\"2\"/>\n"
            + "<atom id=\"a3\" elementType=\"O\" x2=\"2.31\" y2=\"1.33\" formalCharge=\"-1\" hydrogenCount=\"0\"/>\n"
            + "<atom id=\"a4\" elementType=\"C\" x2=\"-0.77\" y2=\"1.33\" hydrogenCount=\"3\" isotope=\"13\"/>\n"
            + "<atom id=\"a5\" elementType=\"C\" x2=\"-0.77\" y2=\"-1.33\" hydrogenCount=\"2\" radical=\"monovalent\"/>\n"
            + "<atom id=\"a6\" elementType=\"C\" x2=\"0\" y2=\"-1.54\" hydrogenCount=\"0\" sgroupRef=\"sg1\"/>\n"
            + "<atom id=\"a7\" elementType=\"O\" x2=\"1.33\" y2=\"-2.31\" hydrogenCount=\"0\" sgroupRef=\"sg1\"/>\n"
            + "<atom id=\"a8\" elementType=\"O\" x2=\"-1.33\" y2=\"-2.31\" hydrogenCount=\"1\" sgroupRef=\"sg1\"/>\n"
            + "</atomArray>\n<bondArray>\n"
            + "<bond id=\"b1\" atomRefs2=\"a1 a2\" order=\"1\"><bondStereo>W</bondStereo></bond>\n"
            + "<bond id=\"b2\" atomRefs2=\"a2 a3\" order=\"1\"/>\n"
            + "<bond id=\"b3\" atomRefs2=\"a1 a4\" order=\"1\"/>\n"
            + "<bond id=\"b4\" atomRefs2=\"a1 a5\" order=\"1\"/>\n"
            + "<bond id=\"b5\" atomRefs2=\"a1 a6\" order=\"1\"/>\n"
            + "<bond id=\"b6\" atomRefs2=\"a6 a7\" order=\"2\"/>\n"
            + "<bond id=\"b7\" atomRefs2=\"a6 a8\" order=\"1\"/>\n"
            + "</bondArray>\n<molecule id=\"sg1\" role=\"SuperatomSgroup\" title=\"COOH\"/>\n</molecule>\n"
            + "</MChemicalStruct>\n</MDocument>\n</cml>\n" + nl, buf.toString("UTF-8"));
    }

    @Test
    public void moleculeRoundTrip() throws Exception {
        roundTrip("<?xml version=\"1.0\"?>\n<cml><MDocument extraLabelSetRGB=\"1:#ff0000|#00ff00\">"
            + "<MChemicalStruct>\n<molecule title=\"all &lt;values&gt;\" absStereo=\"true\"><atomArray>\n"
            + "<atom id=\"a1\" elementType=\"C\" x3=\"0\" y3=\"0\" z3=\"0.5\" mrvValence=\"4\" mrvMap=\"3\""
            + " mrvStereoGroup=\"and2\" reactionStereo=\"Inv\" lonePair=\"1\" mrvSetSeq=\"2\""
            + " mrvSetExtraLabelSeq=\"1\" mrvExtraLabel=\"x\\u005cy\" mrvSpecIsotopeSymbolPreferred=\"1\""
            + " isotope=\"2\"><atomParity atomRefs4=\"a2 a3 a4 a5\">1</atomParity></atom>\n"
            + "<atom id=\"a2\" elementType=\"N\" x3=\"1\" y3=\"0\" z3=\"0\" residueType=\"ALA\""
            + " residueId=\"A5\" residueAtomName=\"CA\" mrvAlias=\"N&quot;1\"/>\n"
            + "<atom id=\"a3\" elementType=\"C\" x3=\"0\" y3=\"1\" z3=\"0\" mrvQueryProps=\"L,C,N:H2;rb3;s*;\"/>\n"
            + "<atom id=\"a4\" elementType=\"C\" x3=\"0\" y3=\"0\" z3=\"1\" mrvQueryProps=\"A:str:[#6]\"/>\n"
            + "<atom id=\"a5\" elementType=\"C\" x3=\"-1\" y3=\"0\" z3=\"0\" mrvPseudo=\"Pol\"/>\n"
            + "<atom id=\"a6\" elementType=\"C\" x3=\"-2\" y3=\"0\" z3=\"0\" mrvLinkNodeRep=\"2-4\""
            + " mrvLinkNodeOut=\"0,1\" mrvStereoGroup=\"or1\" radical=\"triplet\"/>\n"
            + "<atom id=\"a7\" elementType=\"R\" rgroupRef=\"1\" x3=\"-3\" y3=\"0\" z3=\"0\" attachmentPoint=\"1\"/>\n"
            + "<atom id=\"a8\" elementType=\"R\" sgroupRef=\"sg2\" x3=\"-2\" y3=\"1\" z3=\"0\"/>\n"
            + "<atom id=\"a9\" elementType=\"C\" sgroupRef=\"sg3\" x3=\"2\" y3=\"1\" z3=\"0\"/>\n"
            + "<atom id=\"a10\" elementType=\"C\" sgroupRef=\"sg3\" x3=\"3\" y3=\"1\" z3=\"0\"/>\n"
            + "<atom id=\"a11\" elementType=\"Fe\" x3=\"4\" y3=\"1\" z3=\"0\" mrvStereoGroup=\"abs\" mrvQueryProps=\"Q:\"/>\n"
            + "<atom id=\"a12\" elementType=\"C\" x3=\"5\" y3=\"1\" z3=\"0\" mrvQueryProps=\"L!O!S\"/>\n"
            + "</atomArray><bondArray>\n"
            + "<bond atomRefs2=\"a1 a2\" order=\"1\"><bondStereo convention=\"MDL\" conventionValue=\"4\"/></bond>\n"
            + "<bond atomRefs2=\"a1 a3\" order=\"A\" topology=\"ring\" mrvSetSeq=\"3\"/>\n"
            + "<bond atomRefs2=\"a1 a4\" mrvQueryProps=\"str:~\"/>\n"
            + "<bond atomRefs2=\"a1 a5\" convention=\"cxn:coord\" mrvReactingCenter=\"2\"/>\n"
            + "<bond atomRefs2=\"a5 a6\" queryType=\"SD\" topology=\"chain\"/>\n"
            + "<bond atomRefs2=\"a6 a7\" order=\"2\"><bondStereo convention=\"BeldeTia\""
            + " conventionValue=\"CTUnspec,CARE\"/><bondStereo>H</bondStereo></bond>\n"
            + "<bond atomRefs2=\"a6 a8\" order=\"1\"/>\n"
            + "<bond atomRefs2=\"a2 a9\" order=\"2\"><bondStereo>C</bondStereo></bond>\n"
            + "<bond atomRefs2=\"a9 a10\" queryType=\"Any\" mrvReactingCenter=\"-1\"/>\n"
            + "<bond atomRefs2=\"a10 a11\" order=\"3\"/><bond atomRefs2=\"a11 a12\" order=\"1\"/>\n"
            + "</bondArray>\n<molecule id=\"sg2\" role=\"SuperatomSgroup\" title=\"Ph\" leftName=\"hP\""
            + " rightName=\"Ph\" labelCenter=\"2\" charge=\"onBracket\"><atomArray>\n"
            + "<atom id=\"a20\" elementType=\"C\" x3=\"0\" y3=\"5\" z3=\"0\" attachmentPoint=\"1\"/>\n"
            + "<atom id=\"a21\" elementType=\"C\" x3=\"1\" y3=\"5\" z3=\"0\"/></atomArray>\n"
            + "<bondArray><bond atomRefs2=\"a20 a21\" order=\"2\"/></bondArray></molecule>\n"
            + "<molecule id=\"sg3\" role=\"MultipleSgroup\" atomRefs=\"a9\"/>\n"
            + "<molecule id=\"sg4\" role=\"DataSgroup\" atomRefs=\"a1 a2\" fieldName=\"note\" fieldType=\"T\""
            + " units=\"mg\" x=\"1.5\" y=\"-2\" dataDetached=\"false\" placement=\"Relative\""
            + " unitsDisplayed=\"Unit displayed\" displayedChars=\"10\" displayedLines=\"2\" tag=\"t\" pos=\"3\""
            + " queryType=\"mq\" queryOp=\"=\" fieldData=\"l0\" fieldData1=\"l1 &amp;\" fieldData2=\"l2\""
            + " charge=\"onAtoms\"/>\n"
            + "<molecule id=\"sg5\" role=\"RandomCopolymerSgroup\" atomRefs=\"a11 a12\" title=\"co\""
            + " connect=\"hh\" bondList=\"b10 b11 b10 b11\">\n"
            + "<molecule id=\"sg6\" role=\"GenericSgroup\" atomRefs=\"a12\" title=\"gen\"/></molecule>\n"
            + "<molecule id=\"sg7\" role=\"MulticenterSgroup\" atomRefs=\"a3 a4\" center=\"a1\"/>\n"
            + "<molecule id=\"sg8\" role=\"ComponentSgroup\" atomRefs=\"a1 a2 a3\" title=\"c1\"/>\n"
            + "</molecule>\n</MChemicalStruct></MDocument></cml>\n", new String[] {
                "<MDocument extraLabelSetRGB=\"1:#ff0000|#00ff00\">",
                "<molecule molID=\"m1\" title=\"all &lt;values&gt;\" absStereo=\"true\">",
                " mrvExtraLabel=\"x\\u005cy\" ", ">1</atomParity>", " mrvAlias=\"N&quot;1\"",
                " residueType=\"ALA\" residueId=\"1\" residueAtomName=\"2\"",
                " mrvQueryProps=\"L,C,N:H2;rb3;s*;\"", " mrvPseudo=\"Pol\"", "radical=\"divalent3\"",
                " mrvLinkNodeRep=\"2-4\" mrvLinkNodeOut=\"0,1\"", " mrvQueryProps=\"L!O!S:\"",
                "<atom id=\"a8\" elementType=\"R\" x3=\"-2\" y3=\"1\" z3=\"0\" hydrogenCount=\"0\" sgroupRef=\"sg1\"/>",
                "<bond id=\"b3\" atomRefs2=\"a1 a4\" mrvQueryProps=\"str:~\"/>",
                "<bondStereo convention=\"BeldeTia\" conventionValue=\"CTUnspec,CARE\"/><bondStereo>H</bondStereo>",
                " leftName=\"hP\" rightName=\"Ph\" labelCenter=\"2\">\n<atomArray>\n<atom id=\"a13\"",
                "role=\"MultipleSgroup\" atomRefs=\"a9\"/>", " fieldData2=\"l2\"/>",
                " connect=\"hh\" bondList=\"b10 b11 b10 b11\">\n<molecule id=\"sg5\" role=\"GenericSgroup\"",
                " center=\"a1\"/>"});
    }

    @Test
    public void reactionRoundTrip() throws Exception {
        String mol = "<molecule><atomArray><atom id=\"a1\" elementType=\"C\" x2=\"1\" y2=\"1\"/></atomArray></molecule>";
        String out = roundTrip(doc("<reaction title=\"rx\" absStereo=\"true\">\n"
            + "<arrow type=\"EQUILIBRIUM\" x1=\"1\" y1=\"2\" x2=\"5.5\" y2=\"2\"/>\n"
            + "<reactantList>" + mol + mol + "</reactantList><agentList>" + mol + "</agentList>\n"
            + "<productList><molecule title=\"p\"><atomArray><atom id=\"a1\" elementType=\"O\" x2=\"7\""
            + " y2=\"0\"/></atomArray></molecule></productList></reaction>\n"), new String[] {
                "<reaction title=\"rx\" absStereo=\"true\">\n"
                + "<arrow type=\"EQUILIBRIUM\" x1=\"1\" y1=\"2\" x2=\"5.5\" y2=\"2\"/>\n<reactantList>\n",
                "</reactantList>\n<agentList>\n<molecule molID=\"m3\">",
                "</agentList>\n<productList>\n<molecule molID=\"m4\" title=\"p\">"});
        assertEquals(out.indexOf("<molecule molID=\"m2\">"), out.lastIndexOf("<molecule molID=\"m2\">"));
    }

    @Test
    public void rgMoleculeRoundTrip() throws Exception {
        String member = "<molecule><atomArray><atom id=\"a1\" elementType=\"Cl\" x2=\"3\" y2=\"0\""
            + " attachmentPoint=\"1\"/></atomArray></molecule>\n";
        roundTrip(doc("<molecule><atomArray><atom id=\"a1\" elementType=\"C\" x2=\"0\" y2=\"0\"/>"
            + "<atom id=\"a2\" elementType=\"R\" rgroupRef=\"1\" x2=\"1\" y2=\"0\"/>"
            + "<atom id=\"a3\" elementType=\"R\" rgroupRef=\"2\" x2=\"-1\" y2=\"0\"/></atomArray>"
            + "<bondArray><bond atomRefs2=\"a1 a2\" order=\"1\"/><bond atomRefs2=\"a1 a3\" order=\"1\"/>"
            + "</bondArray></molecule>\n<Rgroup rgroupID=\"1\" thenR=\"2\" restH=\"true\" rlogicRange=\"&gt;0\">"
            + member + member + "</Rgroup>\n<Rgroup rgroupID=\"2\" thenR=\"0\">" + member + "</Rgroup>\n"),
            new String[] {"</molecule>\n<Rgroup rgroupID=\"1\" thenR=\"2\" restH=\"true\" rlogicRange=\"&gt;0\">\n"
                + "<molecule molID=\"m2\">", "<molecule molID=\"m3\">",
                "</Rgroup>\n<Rgroup rgroupID=\"2\" thenR=\"0\">\n<molecule molID=\"m4\">",
                " rgroupRef=\"2\"/>", " attachmentPoint=\"1\"/>"});
    }

    @Test
    public void unknownFormatRejected() {
        try {
            new Molecule().toFormat("smiles");
            fail();
        } catch (IllegalArgumentException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().indexOf("smiles") >= 0);
        }
    }
}
