package beldetia.struc;

/**
 * A set of atoms (and bonds) of another graph. Adding an atom or bond here leaves its parent and
 * its ties as they are.
 */
public class SelectionMolecule extends MoleculeGraph {
    public void add(MolAtom a) {
        atoms.add(a);
    }

    public void add(MolBond b) {
        bonds.add(b);
    }

    public void removeAll() {
        atoms.clear();
        bonds.clear();
    }

    /** Adds the atoms and bonds of m not yet here. */
    public void fuse(Molecule m) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            if (indexOf(m.getAtom(i)) < 0) {
                add(m.getAtom(i));
            }
        }
        for (int i = 0; i < m.getBondCount(); i++) {
            if (indexOf(m.getBond(i)) < 0) {
                add(m.getBond(i));
            }
        }
    }
}
