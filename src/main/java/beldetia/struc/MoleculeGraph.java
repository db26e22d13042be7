package beldetia.struc;

import java.util.ArrayList;

/**
 * Atoms and bonds. An added atom gets this graph as parent; an added bond is tied to its atoms.
 */
public class MoleculeGraph {
    ArrayList atoms = new ArrayList();
    ArrayList bonds = new ArrayList();
    private int dim;

    /** The graph the calls act on: this one, or for an RgMolecule its root. */
    MoleculeGraph graph() {
        return this;
    }

    public int getAtomCount() {
        return graph().atoms.size();
    }

    public MolAtom getAtom(int i) {
        return (MolAtom) graph().atoms.get(i);
    }

    public MolAtom[] getAtomArray() {
        ArrayList a = graph().atoms;
        return (MolAtom[]) a.toArray(new MolAtom[a.size()]);
    }

    public int getBondCount() {
        return graph().bonds.size();
    }

    public MolBond getBond(int i) {
        return (MolBond) graph().bonds.get(i);
    }

    public int indexOf(MolAtom a) {
        return graph().atoms.indexOf(a);
    }

    public int indexOf(MolBond b) {
        return graph().bonds.indexOf(b);
    }

    public void add(MolAtom a) {
        MoleculeGraph g = graph();
        g.atoms.add(a);
        a.parent = g;
    }

    public void add(MolBond b) {
        graph().bonds.add(b);
        b.getAtom1().bonds.add(b);
        b.getAtom2().bonds.add(b);
    }

    /** Puts the atom in place of the one at index i; the bonds of the old atom move to it. */
    public void setNode(int i, MolAtom a) {
        MoleculeGraph g = graph();
        MolAtom old = (MolAtom) g.atoms.set(i, a);
        a.parent = g;
        for (int j = 0; j < old.bonds.size(); j++) {
            MolBond b = (MolBond) old.bonds.get(j);
            b.replace(old, a);
            a.bonds.add(b);
        }
        old.bonds.clear();
        old.parent = null;
    }

    /** Removes the atom at index i with its bonds. */
    void removeAtom(int i) {
        MoleculeGraph g = graph();
        MolAtom a = (MolAtom) g.atoms.remove(i);
        for (int j = 0; j < a.bonds.size(); j++) {
            MolBond b = (MolBond) a.bonds.get(j);
            g.bonds.remove(b);
            b.getOtherAtom(a).bonds.remove(b);
        }
        a.bonds.clear();
        a.parent = null;
    }

    /** The parity of atom i: 16, 32, or 0 for none. */
    public int getParity(int i) {
        return getAtom(i).parity;
    }

    public void setParity(int i, int parity) {
        getAtom(i).parity = parity;
    }

    public int getDim() {
        return graph().dim;
    }

    public void setDim(int d) {
        graph().dim = d;
    }
}
