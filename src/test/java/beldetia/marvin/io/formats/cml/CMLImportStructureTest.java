/*
 * Tests how CMLImport turns small CML strings into Molecule and RxnMolecule objects. Every helper
 * goes through read, which feeds UTF-8 bytes to a new CMLImport and returns the result of readMol.
 * mol wraps a body in a titled molecule inside a cml root. fails expects a MolFormatException
 * whose message holds a given substring. reaction unwraps the RgMolecule root, and bond places one
 * bond between a1 and a2. The tests cover atom and bond forms, implicit hydrogens, stereo and flag
 * packing, query properties, residues, link nodes, reactions and schemes, and rejected input.
 */
package beldetia.marvin.io.formats.cml;

import static org.junit.Assert.*;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;

public class CMLImportStructureTest {
    /**
     * Three carbons with no coordinates, used as the atom set for every one-bond test.
     */
    private static final String ATOMS3 = "<atomArray atomID='a1 a2 a3' elementType='C C C'/>";

    /**
     * A new importer is built on each call, so no parser state carries over between cases. It
     * returns false rather than throwing when the cml root holds nothing it reads, as the <foo/>
     * case at the end shows.
     */
    private static boolean read(String cml, Molecule m) throws IOException {
        CMLImport imp = new CMLImport();
        imp.initMolImport(new MolInputStream(new ByteArrayInputStream(cml.getBytes("UTF-8"))));
        return imp.readMol(m);
    }

    private static Molecule read(String cml) throws IOException {
        // The molecule comes from the importer's own createMol, so readMol gets the type it
        // expects.
        Molecule m = new CMLImport().createMol();
        assertTrue(read(cml, m));
        return m;
    }

    private static Molecule mol(String body) throws IOException {
        return read("<cml><molecule title='t'>" + body + "</molecule></cml>");
    }

    /**
     * Only MolFormatException is caught. Any other IOException escapes and fails the test, and a
     * body that parses fails with the body in the message.
     */
    private static void fails(String body, String message) throws IOException {
        try {
            mol(body);
            fail("accepted " + body);
        } catch (MolFormatException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    private static RxnMolecule reaction(String cml) throws IOException {
        // Reactions come back wrapped in an RgMolecule whose root is the RxnMolecule.
        return (RxnMolecule) ((RgMolecule) read(cml)).getRoot();
    }

    /**
     * attrs go inside the bond's opening tag and children go between its tags. Bond 0 is the only
     * bond.
     */
    private static MolBond bond(String attrs, String children) throws IOException {
        return mol(ATOMS3 + "<bondArray><bond atomRefs2='a1 a2' " + attrs + ">" + children
            + "</bond></bondArray>").getBond(0);
    }

    @Test
    public void readsMoleculeWithBothAtomAndBondForms() throws IOException {
        // Array-form atoms come first and element-form atoms follow in document order, so index 3
        // is N and index 4 is Cl. The array bonds a1-a2 (order 1) and a2-a3 (D) become bonds 0 and
        // 1. The two child bonds become bonds 2 and 3.
        Molecule m = mol("<atomArray atomID='a1 a2 a3' elementType='C C O' x2='0 1.5 2.5'"
            + " y2='0 0 1'/>"
            + "<atomArray><atom id='a4' elementType='N' x2='3' y2='0'/>"
            + "<atom id='a5' elementType='Cl' x2='-1' y2='1'/></atomArray>"
            + "<bondArray atomRefs1='a1 a2' atomRefs2='a2 a3' order='1 D'>"
            + "<bond atomRefs2='a1 a5' order='S'><bondStereo>W</bondStereo></bond>"
            + "<bond atomRefs2='a2 a4' order='1' mrvQueryProps='str:[#7]'/></bondArray>");
        assertEquals("t", m.getName());
        assertEquals(2, m.getDim());
        assertEquals(5, m.getAtomCount());
        assertEquals(7, m.getAtom(3).getAtno());
        assertEquals(1.5, m.getAtom(1).getX(), 0);
        assertEquals(-1, m.getAtom(4).getX(), 0);
        assertEquals(4, m.getBondCount());
        assertEquals(2, m.getBond(1).getType());
        assertSame(m.getAtom(2), m.getBond(1).getAtom2());
        assertEquals(0x11, m.getBond(2).getFlags());
        assertEquals("[#7]", ((QueryBond) m.getBond(3)).getQuerystr());
        // Worked values: a1 has two single bonds, so 2 H. a2 has single, double and single bonds,
        // so 0 H. O has one double bond, so 0 H. N has one single bond, so 2 H. Cl has one bond,
        // so 0 H.
        int[] h = new int[5];
        for (int i = 0; i < 5; i++) {
            h[i] = m.getAtom(i).getImplicitHcount();
        }
        assertEquals("[2, 0, 0, 2, 0]", Arrays.toString(h));
        // The round trip to mrv must keep both the title and the bond query string.
        String mrv = m.toFormat("mrv");
        assertTrue(mrv, mrv.contains("title=\"t\"") && mrv.contains("[#7]"));
    }

    @Test
    public void implicitHydrogensFollowChargeRadicalAromaticAndHypervalence() throws IOException {
        // The charged N has no bonds and gets 4 H, the anion O gets 1 and the monovalent-radical
        // carbon gets 3. The S with two double bonds to O gets 0, so the hypervalent form is
        // accepted. Each ring carbon with aromatic bonds gets 1.
        Molecule m = mol("<atomArray atomID='a1 a2 a3 a4 a5 a6 n o c s o1 o2'"
            + " elementType='C C C C C C N O C S O O' formalCharge='0 0 0 0 0 0 1 -1 0 0 0 0'"
            + " radical='0 0 0 0 0 0 0 0 monovalent 0 0 0'/>"
            + "<bondArray atomRefs1='a1 a2 a3 a4 a5 a6 s s' atomRefs2='a2 a3 a4 a5 a6 a1 o1 o2'"
            + " order='A A A A A A 2 2'/>");
        int[] h = new int[12];
        for (int i = 0; i < 12; i++) {
            h[i] = m.getAtom(i).getImplicitHcount();
        }
        assertEquals("[1, 1, 1, 1, 1, 1, 4, 1, 3, 0, 0, 0]", Arrays.toString(h));
    }

    @Test
    public void readsReactionListsTitleAndArrow() throws IOException {
        // The arrow carries explicit end points and a type name, and agentList fills the agent
        // component.
        RxnMolecule r = reaction("<cml><reaction title='r' absStereo='true'>"
            + "<reactantList><molecule><atomArray atomID='a1' elementType='C' x2='0' y2='0'/>"
            + "</molecule></reactantList><agentList><molecule><atomArray atomID='a1'"
            + " elementType='Pt' x2='5' y2='4'/></molecule></agentList><productList><molecule>"
            + "<atomArray atomID='a1' elementType='O' x2='10' y2='0'/></molecule></productList>"
            + "<arrow x1='2' y1='0.5' x2='8' y2='0.5' type='RESONANCE'/></reaction></cml>");
        assertEquals("r", r.getName());
        assertTrue(r.isAbsStereo());
        assertEquals(6, r.getComponent(RxnMolecule.REACTANTS, 0).getAtom(0).getAtno());
        assertEquals(78, r.getComponent(RxnMolecule.AGENTS, 0).getAtom(0).getAtno());
        assertEquals(8, r.getComponent(RxnMolecule.PRODUCTS, 0).getAtom(0).getAtno());
        assertEquals(2, r.getDim());
        // Index 1 is the end that lies at (8, 0.5). The arrow object's first point keeps x1 = 2.
        DPoint3[] a = r.getReactionArrow(false);
        assertEquals(8, a[1].x, 0);
        assertEquals(0.5, a[1].y, 0);
        assertEquals("RESONANCE", r.getReactionArrowTypeName());
        assertEquals(2, r.getItsArrow().getPoints()[0].getX(), 0);
        assertTrue(r.toFormat("mrv").contains("<agentList>"));
    }

    @Test
    public void reactionWithoutArrowGetsDefaultBetweenReactantsAndProducts() throws IOException {
        // No arrow element is given. Reactant atoms span x 0 to 1 and y 0 to 2, and the product
        // sits at x 6.
        RxnMolecule r = reaction("<cml><reaction><reactantList><molecule><atomArray"
            + " atomID='a1 a2' elementType='C C' x2='0 1' y2='0 2'/></molecule></reactantList>"
            + "<productList><molecule><atomArray atomID='a1' elementType='C' x2='6' y2='0'/>"
            + "</molecule></productList></reaction></cml>");
        DPoint3[] a = r.getReactionArrow(false);
        // Expected arrow: from x 2 to x 5, one unit clear of the reactant edge at 1 and the
        // product at 6. Its y of 1 is the middle of the reactant range 0 to 2.
        assertEquals(2, a[0].x, 0);
        assertEquals(5, a[1].x, 0);
        assertEquals(1, a[0].y, 0);
    }

    @Test
    public void schemeMergesSharedMolIdsAndMapsArrowsToSteps() throws IOException {
        String atom = "<atomArray atomID='a1' elementType='C'/>";
        // Step one makes B from A and step two uses B again through molID only. The merged
        // reaction keeps A as reactant and C as product, and B becomes its single agent.
        RxnMolecule r = reaction("<cml><reactionScheme title='s'>"
            + "<reaction><reactantList><molecule molID='A'>" + atom + "</molecule></reactantList>"
            + "<productList><molecule molID='B'>" + atom + "</molecule></productList></reaction>"
            + "<reaction><reactantList><molecule molID='B'/></reactantList>"
            + "<productList><molecule molID='C'>" + atom + "</molecule></productList></reaction>"
            + "</reactionScheme></cml>");
        assertEquals("s", r.getName());
        assertEquals(1, r.getComponentCount(RxnMolecule.REACTANTS));
        assertEquals(1, r.getComponentCount(RxnMolecule.PRODUCTS));
        assertEquals(1, r.getComponentCount(RxnMolecule.AGENTS));
        // getMSLogic maps each step's arrow to a step reaction whose own arrow is that key.
        Hashtable logic = r.getMSLogic();
        assertEquals(2, logic.size());
        int shared = 0;
        for (java.util.Iterator it = logic.keySet().iterator(); it.hasNext();) {
            Object arrow = it.next();
            RxnMolecule step = (RxnMolecule) logic.get(arrow);
            assertSame(step.getItsArrow(), arrow);
            // B should be found once as a product and once as a reactant across the two steps, so
            // the component types 0 and 1 are searched.
            for (int t = 0; t < 2; t++) {
                if (step.getComponent(t, 0) == r.getComponent(RxnMolecule.AGENTS, 0)) {
                    shared++;
                }
            }
        }
        assertEquals(2, shared);
    }

    @Test
    public void hydrogenCountIsTotalLessExplicitHydrogens() throws IOException {
        // hydrogenCount='3' is a total. One H is a bonded atom, so 3 - 1 leaves 2 implicit. The O
        // has no hydrogenCount and gets 1 from its single bond.
        Molecule m = mol("<atomArray><atom id='a1' elementType='C' hydrogenCount='3'/>"
            + "<atom id='a2' elementType='H'/><atom id='a3' elementType='O'/></atomArray>"
            + "<bondArray atomRefs1='a1 a1' atomRefs2='a2 a3' order='1 1'/>");
        assertEquals(2, m.getAtom(0).getImplicitHcount());
        assertEquals(1, m.getAtom(0).getExplicitHcount());
        assertEquals(1, m.getAtom(2).getImplicitHcount());
    }

    @Test
    public void atomParityFromThreeAndFourReferences() throws IOException {
        // Swapping the first two references flips the expected value from 32 to 16. Three
        // references with -1 give the same value as the swapped four-reference case, and 0 gives
        // 0.
        String[] cases = {"a2 a3 a4 a5'>1", "a3 a2 a4 a5'>1", "a2 a3 a4'>-1", "a2 a3 a4'>0"};
        int[] expected = {32, 16, 16, 0};
        for (int i = 0; i < cases.length; i++) {
            // The four ligands in the array come first, so the central carbon is atom 4. Its
            // x3/y3/z3 make the molecule 3D.
            Molecule m = mol("<atomArray atomID='a2 a3 a4 a5' elementType='F Cl Br I'/>"
                + "<atomArray><atom id='a1' elementType='C' x3='0' y3='0' z3='1'>"
                + "<atomParity atomRefs4='" + cases[i] + "</atomParity></atom></atomArray>"
                + "<bondArray atomRefs1='a1 a1 a1 a1' atomRefs2='a2 a3 a4 a5' order='1 1 1 1'/>");
            assertEquals(cases[i], expected[i], m.getParity(4));
            assertEquals(3, m.getDim());
        }
    }

    @Test
    public void readsQueryPropsListsAndPairs() throws IOException {
        // Each space-separated token of mrvQueryProps belongs to the atom at the same position.
        Molecule m = mol("<atomArray atomID='a1 a2 a3 a4 a5' elementType='C C C C C'"
            + " mrvQueryProps='L,C,N: L!O!S A:str:[#6] Q:H1 rb2;s*;v3;x9'/>");
        MolAtom[] a = m.getAtomArray();
        assertEquals(110, a[0].getAtno());
        assertEquals("[6, 7]", Arrays.toString(a[0].getList()));
        assertEquals(238, a[1].getAtno());
        assertEquals("[8, 16]", Arrays.toString(a[1].getList()));
        assertEquals(112, a[2].getAtno());
        assertEquals("[#6]", a[2].getQuerystr());
        assertEquals(113, a[3].getAtno());
        assertEquals(Integer.valueOf(1), a[3].getQProp("H"));
        assertEquals("[rb, s]", Arrays.toString(a[4].getQPropNames()));
        // For the fifth atom, rb and s become query properties with s* read as -2, and v3 sets the
        // valence property.
        assertEquals(Integer.valueOf(-2), a[4].getQProp("s"));
        assertEquals(3, a[4].getValenceProp());
        assertEquals(0, a[0].getImplicitHcount());
        assertEquals(4, a[4].getImplicitHcount());
    }

    @Test
    public void residueNamesGiveTypesSequencesAndAtomIds() throws IOException {
        // Each of the three arrays gives one value per atom. The triples below are residue type,
        // sequence and atom id.
        Molecule m = mol("<atomArray atomID='a1 a2 a3' elementType='C N C'"
            + " residueType='ALA TRP UNK12' residueId='A5 A7 A5' residueAtomName='CB NE1 7'/>");
        int[] r = new int[9];
        for (int i = 0; i < 3; i++) {
            MolAtom a = m.getAtom(i);
            r[3 * i] = a.getResidueType();
            r[3 * i + 1] = a.getResidueSeq();
            r[3 * i + 2] = a.getResidueAtomId();
        }
        // The sequence values follow first appearance of the residue id: A5 gets 1, A7 gets 2 and
        // the repeated A5 gets 1 again. The numeric atom name 7 is kept as 7.
        assertEquals("[1, 1, 6, 18, 2, 10, 12, 1, 7]", Arrays.toString(r));
    }

    @Test
    public void linkNodeOuterAtomIdsResolveAfterBonds() throws IOException {
        // a5 names its outer atoms before the bondArray that links them, so the ids must be
        // resolved once bonds exist. 'a3,a1' becomes indices 2 and 0.
        Molecule m = mol("<atomArray atomID='a1 a2 a3 a4' elementType='C C C C'"
            + " mrvLinkNodeRep='0 2-3 4 0'/><atomArray><atom id='a5' elementType='C'"
            + " mrvLinkNodeOut='a3,a1'/></atomArray><bondArray atomRefs1='a5 a5 a5'"
            + " atomRefs2='a1 a4 a3' order='1 1 1'/>");
        MolAtom a = m.getAtom(4);
        assertEquals(2, a.getLinkNodeOuterAtom(0));
        assertEquals(0, a.getLinkNodeOuterAtom(1));
        // The link-node data must not appear among the query properties.
        assertEquals(0, a.getQPropNames().length);
        assertEquals(2, m.getAtom(1).getMinRepetitions());
        assertEquals(3, m.getAtom(1).getMaxRepetitions());
    }

    @Test
    public void packsBondFlags() throws IOException {
        // Each case builds one bond and compares the whole packed flag word. mrvSetSeq 5 adds 5 <<
        // 12 on top of the other bits.
        String mdl = "<bondStereo convention='MDL' conventionValue=";
        assertEquals(0x20, bond("", mdl + "'6'/>").getFlags());
        assertEquals(0xc1, bond("order='1'", mdl + "'3'/>").getFlags());
        assertEquals(0x1, bond("order='1'", "<bondStereo>H</bondStereo>"
            + mdl + "'2'/>").getFlags());
        assertEquals(0x282, bond("order='2'", "<bondStereo>W</bondStereo>"
            + "<bondStereo convention='BeldeTia' conventionValue='C,CARE'/>").getFlags());
        assertEquals(0x405 | 5 << 12 | 0x8000000, bond("order='D' convention='1' queryType='SD'"
            + " topology='ring' mrvSetSeq='5' mrvReactingCenter='4'", "").getFlags());
        assertEquals(9, bond("order='COORD'", "").getType());
    }

    @Test
    public void rejectsMalformedInput() throws IOException {
        // The cases, in order: only atomRefs1, an unknown atom a9, an unknown topology, an MDL
        // stereo element without conventionValue, and a bad element in an atom list.
        fails(ATOMS3 + "<bondArray><bond atomRefs1='a1' order='1'/></bondArray>", "atomRefs");
        fails(ATOMS3 + "<bondArray><bond atomRefs2='a1 a9' order='1'/></bondArray>", "a9");
        fails(ATOMS3 + "<bondArray><bond atomRefs2='a1 a2' topology='loop'/></bondArray>", "loop");
        fails(ATOMS3 + "<bondArray><bond atomRefs2='a1 a2'><bondStereo convention='MDL'/></bond>"
            + "</bondArray>", "conventionValue");
        fails("<atomArray atomID='a1' mrvQueryProps='L,C,Xx'/>", "list");
        // A second bondArray after a nested molecule is refused. The case below, with the nested
        // molecule after both arrays, reads both bonds.
        fails(ATOMS3 + "<bondArray atomRefs1='a1' atomRefs2='a2' order='1'/>"
            + "<molecule id='x' role='none'/><bondArray atomRefs1='a2' atomRefs2='a3' order='1'/>",
            "bonds already specified");
        Molecule m = mol(ATOMS3 + "<bondArray atomRefs1='a1' atomRefs2='a2' order='1'/>"
            + "<bondArray atomRefs1='a2' atomRefs2='a3' order='1'/><molecule id='x' role='none'/>");
        assertEquals(2, m.getBondCount());
        try {
            // A root other than cml is refused, and an MDocument root is refused with a message
            // pointing to MrvImport.
            read("<molecule/>");
            fail();
        } catch (MolFormatException e) {
            assertTrue(e.getMessage().contains("<cml>"));
        }
        try {
            read("<cml><MDocument/></cml>");
            fail();
        } catch (MolFormatException e) {
            assertTrue(e.getMessage().contains("MrvImport"));
        }
        assertFalse(read("<cml><foo/></cml>", new CMLImport().createMol()));
    }
}
