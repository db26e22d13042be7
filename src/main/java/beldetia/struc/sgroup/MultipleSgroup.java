package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.ArrayList;

/**
 * Multiple group, type 1: its atoms are the expanded atoms, a subset of them is the repeating
 * unit, and the multiplier is shown as the subscript.
 */
public class MultipleSgroup extends Sgroup implements Expandable {
    private boolean expanded;
    private ArrayList unitAtoms = new ArrayList();

    public MultipleSgroup(Molecule mol, boolean expanded) {
        super(mol, 1);
        this.expanded = expanded;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /** The multiplier is the subscript's number, 0 when the subscript is not a number. */
    public int getMultiplier() {
        try {
            return Integer.parseInt(getSubscript());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /** The subscript becomes the multiplier's text. */
    public void setMultiplier(int m) {
        setSubscript(Integer.toString(m));
    }

    public void setRepeatingUnitAtom(MolAtom a, boolean unit) {
        if (!unit) {
            unitAtoms.remove(a);
        } else if (!unitAtoms.contains(a)) {
            unitAtoms.add(a);
        }
    }

    public int getRepeatingUnitAtomCount() {
        return unitAtoms.size();
    }

    public MolAtom getRepeatingUnitAtom(int i) {
        return (MolAtom) unitAtoms.get(i);
    }
}
