/*
 * Reads CML molecules whose nested molecule elements, chosen by their role attribute, become
 * S-groups, and checks each kind: expanded and contracted superatoms, multiple groups, data
 * groups, repeating units with a nested child, and multicenter groups. Further tests cover
 * attachment points, format errors for unknown atom IDs, nested molecules without a role, and
 * MolImportUtil.reparentEmptySgroups called directly on a hand-built hierarchy. The helpers build
 * atom arrays and wrap each body in one top-level molecule.
 */
package beldetia.marvin.io.formats.cml;

import static org.junit.Assert.*;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

/** S-groups read by CMLImport from molecules nested in a molecule. */
public class CMLImportSgroupTest {

    /**
     * Wraps the body in a cml root and molecule m1, then reads it into a fresh Molecule with
     * initMolImport followed by readMol.
     */
    private static Molecule read(String body) throws IOException {
        CMLImport imp = new CMLImport();
        imp.initMolImport(new MolInputStream(new ByteArrayInputStream(
            ("<cml><molecule id=\"m1\">" + body + "</molecule></cml>").getBytes("UTF-8"))));
        Molecule mol = new Molecule();
        imp.readMol(mol);
        return mol;
    }

    /**
     * Builds an atomArray with one atom element per id, appending the attribute string at the same
     * index; attrs must be at least as long as ids.
     */
    private static String atoms(String[] ids, String[] attrs) {
        StringBuffer sb = new StringBuffer("<atomArray>");
        for (int i = 0; i < ids.length; i++) {
            sb.append("<atom id=\"" + ids[i] + "\" " + attrs[i] + "/>");
        }
        return sb.append("</atomArray>").toString();
    }

    /**
     * Passes only when read throws MolFormatException with exactly this message; a read that
     * succeeds fails the test, and any other exception propagates.
     */
    private static void assertFails(String body, String message) throws IOException {
        try {
            read(body);
            fail("no exception for " + message);
        } catch (MolFormatException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void readsEveryKindOfSgroup() throws IOException {
        String[] ids = new String[12];
        String[] el = {"C", "O", "R", "C", "C", "C", "C", "C", "C", "N", "C", "Fe"};
        String[] attrs = new String[12];
        StringBuffer bonds = new StringBuffer("<bondArray>");
        for (int i = 0; i < 12; i++) {
            ids[i] = "a" + (i + 1);
            // The sgroupRef attribute ties atoms to nested molecules: indexes 0 and 1 (a1, a2) to
            // sg1, index 2 (the R atom a3) to sg2, 3 to 6 (a4 to a7) to sg3, and the rest to none.
            attrs[i] = "elementType=\"" + el[i] + "\""
                + (i < 2 ? " sgroupRef=\"sg1\"" : i == 2 ? " sgroupRef=\"sg2\""
                   : i < 7 ? " sgroupRef=\"sg3\"" : "");
            // Starting at i = 1 makes bond b_i join a_i and a_(i+1), so mol.getBond(k) is b(k+1);
            // for example getBond(6) is b7, joining a7 and a8.
            if (i > 0) {
                bonds.append("<bond id=\"b" + i + "\" atomRefs2=\"a" + i + " a" + (i + 1)
                             + "\" order=\"1\"/>");
            }
        }
        // sg1 has no atoms of its own, sg2 carries nested atoms c1 and c2, sg3 names a4 and a5 as
        // its repeating unit, sg4 gives data lines, sg5 holds the nested data group sg7, and sg6
        // names a12 as its center.
        Molecule mol = read(atoms(ids, attrs) + bonds + "</bondArray>"
            + "<molecule id=\"sg1\" role=\"SuperatomSgroup\" title=\"OMe\"/>"
            + "<molecule id=\"sg2\" role=\"SuperatomSgroup\" title=\"Et\" leftName=\"Et\""
            + " labelCenter=\"1\">"
            + atoms(new String[] {"c1", "c2"}, new String[] {"elementType=\"C\"", "elementType=\"C\""})
            + "<bondArray><bond atomRefs2=\"c1 c2\" order=\"1\"/></bondArray></molecule>"
            + "<molecule id=\"sg3\" role=\"MultipleSgroup\" atomRefs=\"a4 a5\"/>"
            + "<molecule id=\"sg4\" role=\"DataSgroup\" atomRefs=\"a1\" fieldName=\"note\" x=\"1.5\""
            + " y=\"-2\" placement=\"Relative\" tag=\"T\" fieldData=\"l1\" fieldData1=\"l2\""
            + " fieldData2=\"l3\" fieldData4=\"l5\"/>"
            + "<molecule id=\"sg5\" role=\"SruSgroup\" atomRefs=\"a8 a9\" title=\"n\" connect=\"ht\""
            + " bondList=\"b7\" correspondence=\"b9\">"
            + "<molecule id=\"sg7\" role=\"DataSgroup\" atomRefs=\"a9\" fieldName=\"in\" x=\"0\" y=\"0\"/>"
            + "</molecule>"
            + "<molecule id=\"sg6\" role=\"MulticenterSgroup\" atomRefs=\"a10 a11\" center=\"a12\"/>");

        // expanded superatom: a2 is only in it; a1 is also in the smaller data S-group
        SuperatomSgroup sup = (SuperatomSgroup) mol.findSmallestSgroupContaining(mol.getAtom(1));
        // sg1 has no nested atoms, so it is expanded and its members a1 and a2 come from
        // sgroupRef; its title becomes the subscript.
        assertEquals(0, sup.getType());
        assertTrue(sup.isExpanded());
        assertEquals("OMe", sup.getSubscript());
        assertEquals(2, sup.getAtomCount());
        assertSame(mol.getAtom(0), sup.getAtom(0));

        // a1 belongs to both sg1 and sg4, and the one-atom data group is the smaller of the two.
        DataSgroup data = (DataSgroup) mol.findSmallestSgroupContaining(mol.getAtom(0));
        assertEquals(10, data.getType());
        assertEquals("note", data.getFieldName());
        assertEquals(-2.0, data.getY(), 0);
        // Placement "Relative" reads as false.
        assertFalse(data.isAbsolutePlacement());
        assertEquals('T', data.getTag());
        assertEquals(3, data.getDataLineCount()); // fieldData3 is missing, so fieldData4 is not read
        assertEquals("l3", data.getDataLine(2));

        // contracted superatom: the R atom became its superatom, the nested atoms are its members
        SgroupAtom sa = (SgroupAtom) mol.getAtom(2);
        // The R atom a3 tied to sg2 was replaced by an SgroupAtom that carries the labelCenter and
        // leftName attributes.
        assertEquals(1, sa.getLabelCenter());
        assertEquals("Et", sa.getLeftName());
        SuperatomSgroup csup = null;
        // Finds the superatom group that owns sa by identity; if several matched, the last would
        // win.
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup s = mol.getSgroup(i);
            if (s instanceof SuperatomSgroup && ((SuperatomSgroup) s).getSuperAtom() == sa) {
                csup = (SuperatomSgroup) s;
            }
        }
        // c1 belongs only to csup.
        assertSame(csup, mol.findSmallestSgroupContaining(csup.getAtom(0)));
        assertFalse(csup.isExpanded());
        assertEquals("Et", csup.getSubscript());
        assertEquals(2, csup.getAtomCount());
        // The nested atoms c1 and c2 are group members but are not in the molecule's atom list.
        assertEquals(-1, mol.indexOf(csup.getAtom(0)));

        // multiple group: multiplier = 4 expanded atoms / 2 repeating unit atoms
        MultipleSgroup mul = (MultipleSgroup) mol.findSmallestSgroupContaining(mol.getAtom(5));
        assertEquals(1, mul.getType());
        assertEquals(2, mul.getMultiplier());
        assertEquals("2", mul.getSubscript());
        assertEquals(4, mul.getAtomCount());
        assertEquals(2, mul.getRepeatingUnitAtomCount());
        // Unit atoms follow the atomRefs order, so index 1 is a5.
        assertSame(mol.getAtom(4), mul.getRepeatingUnitAtom(1));

        // a8 (getAtom(7)) is in sg5 through its atomRefs.
        RepeatingUnitSgroup sru = (RepeatingUnitSgroup) mol.findSmallestSgroupContaining(mol.getAtom(7));
        assertEquals(2, sru.getType());
        assertEquals("n", sru.getSubscript());
        // connect "ht" gives 2, head-to-tail.
        assertEquals(2, sru.getConnectivity());
        // bondList b7 becomes the head crossing bond and correspondence b9 the tail one; by the
        // chain numbering they are getBond(6) and getBond(8).
        assertSame(mol.getBond(6), sru.getHeadCrossingBonds()[0]);
        assertSame(mol.getBond(8), sru.getTailCrossingBonds()[0]);
        assertEquals(1, sru.getChildSgroupCount());
        // a9 is in sg5 and in the nested sg7, and the one-atom sg7 is the smallest.
        Sgroup inner = mol.findSmallestSgroupContaining(mol.getAtom(8));
        assertSame(inner, sru.getChildSgroup(0));
        assertEquals("in", ((DataSgroup) inner).getFieldName());
        assertSame(sru, inner.getParentSgroup());

        // a10 (getAtom(9)) is in sg6, and center a12 is getAtom(11).
        MulticenterSgroup mc = (MulticenterSgroup) mol.findSmallestSgroupContaining(mol.getAtom(9));
        assertEquals(14, mc.getType());
        assertEquals(2, mc.getAtomCount());
        assertSame(mol.getAtom(11), mc.getCentralAtom());

        // the placeholder that held a4..a7 before the multiple group replaced it is gone
        assertEquals(7, mol.getSgroupCount());
        // None of the seven remaining groups, sg1 to sg7, is left without atoms.
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            assertTrue(mol.getSgroup(i).getAtomCount() > 0);
        }
    }

    @Test
    public void attachmentPointNamesTheSgroupOfTheAtom() throws IOException {
        String sg = "<molecule id=\"s1\" role=\"SuperatomSgroup\"/>";
        Molecule mol = read(atoms(new String[] {"a1", "a2", "a3", "a4"}, new String[] {
            "elementType=\"C\" sgroupRef=\"s1\" attachmentPoint=\"both\"",
            "elementType=\"C\" sgroupRef=\"s1\" attachmentPoint=\"0\"",
            "elementType=\"C\" sgroupRef=\"s1\" attachmentPoint=\"2\"",
            "elementType=\"C\" attachmentPoint=\"1\""}) + sg);
        Sgroup s1 = mol.getSgroup(0);
        MolAtom a = mol.getAtom(0);
        // "both" reads as 3 and "2" as 2, each naming the atom's group s1; the point 0 on a2 gets
        // no group, and neither does a4's point 1, since a4 has no sgroupRef.
        assertEquals(3, a.getAttach());
        assertSame(s1, a.getAttachSgroup());
        assertEquals(0, mol.getAtom(1).getAttach());
        assertNull(mol.getAtom(1).getAttachSgroup());
        assertEquals(2, mol.getAtom(2).getAttach());
        assertSame(s1, mol.getAtom(2).getAttachSgroup());
        assertEquals(1, mol.getAtom(3).getAttach());
        assertNull(mol.getAtom(3).getAttachSgroup());

        // Text that is not a number and a number above 3 fail with different messages; only the
        // out-of-range message quotes the value.
        assertFails(atoms(new String[] {"a1"}, new String[] {"elementType=\"C\" attachmentPoint=\"x\""}),
                    "invalid attachmentPoint value");
        assertFails(atoms(new String[] {"a1"}, new String[] {"elementType=\"C\" attachmentPoint=\"4\""}),
                    "invalid attachmentPoint value 4");
    }

    @Test
    public void unknownAtomIdOfTopLevelSgroupIsAFormatError() throws IOException {
        String a = atoms(new String[] {"a1", "a2"}, new String[] {"elementType=\"C\"", "elementType=\"C\""});
        // Only a1 and a2 exist, so atomRefs and center IDs outside them fail with the ID quoted.
        assertFails(a + "<molecule id=\"s1\" role=\"MultipleSgroup\" atomRefs=\"a1 a7\"/>",
                    "unknown atom ID \"a7\"");
        assertFails(a + "<molecule id=\"s1\" role=\"MulticenterSgroup\" atomRefs=\"a1\" center=\"a9\"/>",
                    "unknown atom ID \"a9\"");
    }

    @Test
    public void nestedMoleculeWithoutRoleOrUnitAtomsIsRead() throws IOException {
        // without a role no sgroup is made
        Molecule mol = read(atoms(new String[] {"a1"}, new String[] {"elementType=\"C\""})
                            + "<molecule id=\"x1\"/>");
        assertEquals(1, mol.getAtomCount());
        assertEquals(0, mol.getSgroupCount());
        // a multiple group without atomRefs has no repeating unit, so no multiplier
        mol = read(atoms(new String[] {"a1", "a2"}, new String[] {"elementType=\"C\" sgroupRef=\"s1\"",
                                                                   "elementType=\"C\" sgroupRef=\"s1\""})
                   + "<molecule id=\"s1\" role=\"MultipleSgroup\"/>");
        MultipleSgroup mul = (MultipleSgroup) mol.getSgroup(0);
        assertEquals(2, mul.getAtomCount());
        assertEquals(0, mul.getRepeatingUnitAtomCount());
        // No multiplier is set, so the subscript stays null rather than "0".
        assertNull(mul.getSubscript());
    }

    @Test
    public void emptySgroupIsRemovedAndItsChildrenGoToItsParent() {
        Molecule mol = new Molecule();
        MolAtom a1 = new MolAtom(6);
        MolAtom a2 = new MolAtom(6);
        mol.add(a1);
        mol.add(a2);
        // Three type 12 groups are chained as parent, empty and child, with a1 in parent and a2
        // first in both empty and child.
        Sgroup parent = new Sgroup(mol, 12);
        Sgroup empty = new Sgroup(mol, 12);
        Sgroup child = new Sgroup(mol, 12);
        mol.setSgroupParent(a1, parent, true);
        mol.setSgroupParent(a2, empty, true);
        mol.setSgroupParent(a2, child, true);
        parent.addChildSgroup(empty);
        empty.addChildSgroup(child);
        // Taking a2 out of empty leaves it with no atoms, while child still holds a2.
        mol.setSgroupParent(a2, empty, false);

        MolImportUtil.reparentEmptySgroups(mol);
        // Only parent and child remain, parent still first, and child now hangs directly under
        // parent.
        assertEquals(2, mol.getSgroupCount());
        assertSame(parent, mol.getSgroup(0));
        assertSame(parent, child.getParentSgroup());
        assertEquals(1, parent.getChildSgroupCount());
        assertSame(child, parent.getChildSgroup(0));
    }
}
