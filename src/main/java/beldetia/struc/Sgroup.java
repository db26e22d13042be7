package beldetia.struc;

import java.util.ArrayList;

/**
 * An S-group: a typed set of atoms of a molecule, with a subscript, a charge location and child
 * S-groups. Type numbers as CMLImport uses them: 0 superatom, 1 multiple, 2 SRU, 3 monomer,
 * 4 mer, 5 copolymer, 6 crosslink, 7 modification, 8 mixture, 9 formulation, 10 data,
 * 11 any polymer, 12 generic, 13 component, 14 multicenter, 15 graft.
 */
public class Sgroup {
    private Molecule parentMolecule;
    private int type;
    private ArrayList atoms = new ArrayList();
    private ArrayList children = new ArrayList();
    private Sgroup parentSgroup;
    private String subscript;
    private int chargeLocation; // 0 unset, 1 on atoms, 2 on bracket

    public Sgroup(Molecule parent, int type) {
        this.parentMolecule = parent;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public Molecule getParentMolecule() {
        return parentMolecule;
    }

    public int getAtomCount() {
        return atoms.size();
    }

    public MolAtom getAtom(int i) {
        return (MolAtom) atoms.get(i);
    }

    public MolAtom[] getAtomArray() {
        return (MolAtom[]) atoms.toArray(new MolAtom[atoms.size()]);
    }

    /** Adds the atom unless it is already a member. Molecule.setSgroupParent calls this. */
    public void addAtom(MolAtom a) {
        if (!atoms.contains(a)) {
            atoms.add(a);
        }
    }

    public void removeAtom(MolAtom a) {
        atoms.remove(a);
    }

    public boolean hasAtom(MolAtom a) {
        return atoms.contains(a);
    }

    /** A child S-group has one parent, so it leaves its former parent. */
    public void addChildSgroup(Sgroup sg) {
        if (sg.parentSgroup != null && sg.parentSgroup != this) {
            sg.parentSgroup.removeChildSgroup(sg);
        }
        if (!children.contains(sg)) {
            children.add(sg);
        }
        sg.parentSgroup = this;
    }

    public void removeChildSgroup(Sgroup sg) {
        if (children.remove(sg)) {
            sg.parentSgroup = null;
        }
    }

    public int getChildSgroupCount() {
        return children.size();
    }

    public Sgroup getChildSgroup(int i) {
        return (Sgroup) children.get(i);
    }

    public Sgroup getParentSgroup() {
        return parentSgroup;
    }

    public String getSubscript() {
        return subscript;
    }

    public void setSubscript(String s) {
        subscript = s;
    }

    public int getChargeLocation() {
        return chargeLocation;
    }

    public void setChargeLocation(int loc) {
        chargeLocation = loc;
    }

    /** A new graph of the member atoms; changing it does not change the S-group. */
    public SelectionMolecule getSgroupGraph() {
        SelectionMolecule g = new SelectionMolecule();
        for (int i = 0; i < atoms.size(); i++) {
            g.add((MolAtom) atoms.get(i));
        }
        return g;
    }

    /**
     * The graph's atoms become the members, joined through the parent molecule's
     * setSgroupParent, so the S-group is held by its molecule once it has an atom.
     */
    public void setSgroupGraph(SelectionMolecule g) {
        atoms.clear();
        MolAtom[] a = g.getAtomArray();
        for (int i = 0; i < a.length; i++) {
            parentMolecule.setSgroupParent(a[i], this, true);
        }
    }
}
