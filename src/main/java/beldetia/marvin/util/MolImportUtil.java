package beldetia.marvin.util;

import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

/**
 * Steps shared by the importers after a molecule was read. fixBeilsteinRDF is a stand-in that
 * does nothing.
 */
public class MolImportUtil {

    /** Copies every property of from into to, replacing properties of the same key. */
    public static void addProperties(MPropertyContainer to, MPropertyContainer from) {
        String[] keys = from.getKeys();
        for (int i = 0; i < keys.length; i++) {
            to.set(keys[i], from.get(keys[i]));
        }
    }

    /**
     * Stand-in that does nothing: the importers call it after a read, but nothing in them shows
     * what it fixes, so no behaviour is made up here. Accepts null.
     */
    public static void fixBeilsteinRDF(Molecule mol) {
    }

    /**
     * Removes the S-groups left without atoms (the placeholders CMLImport replaced) from the
     * molecule; their child S-groups go to their parent S-group, or have none.
     */
    public static void reparentEmptySgroups(Molecule mol) {
        for (int i = mol.getSgroupCount() - 1; i >= 0; i--) {
            Sgroup sg = mol.getSgroup(i);
            if (sg.getAtomCount() != 0) {
                continue;
            }
            Sgroup parent = sg.getParentSgroup();
            while (sg.getChildSgroupCount() > 0) {
                Sgroup child = sg.getChildSgroup(0);
                sg.removeChildSgroup(child);
                if (parent != null) {
                    parent.addChildSgroup(child);
                }
            }
            if (parent != null) {
                parent.removeChildSgroup(sg);
            }
            mol.removeSgroup(sg);
        }
    }
}
