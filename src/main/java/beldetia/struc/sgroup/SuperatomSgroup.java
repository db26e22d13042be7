package beldetia.struc.sgroup;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

/**
 * Superatom (abbreviation) S-group, type 0. It owns the superatom node that stands for it when
 * contracted; expanded, its member atoms are shown instead.
 */
public class SuperatomSgroup extends Sgroup implements Expandable {
    private SgroupAtom superAtom = new SgroupAtom();
    private boolean expanded;

    /** A contracted superatom. */
    public SuperatomSgroup(Molecule mol) {
        this(mol, false);
    }

    public SuperatomSgroup(Molecule mol, boolean expanded) {
        super(mol, 0);
        this.expanded = expanded;
    }

    public SgroupAtom getSuperAtom() {
        return superAtom;
    }

    public boolean isExpanded() {
        return expanded;
    }
}
