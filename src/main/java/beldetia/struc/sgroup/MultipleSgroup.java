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
    private int multiplier; // 0 until set by setMultiplier or a numeric subscript

    public MultipleSgroup(Molecule mol, boolean expanded) {
        super(mol, 1);
        this.expanded = expanded;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public int getMultiplier() {
        return multiplier;
    }

    /** The subscript becomes the multiplier's text. */
    public void setMultiplier(int m) {
        multiplier = m;
        super.setSubscript(Integer.toString(m));
    }

    /** A numeric subscript also sets the multiplier. */
    public void setSubscript(String s) {
        super.setSubscript(s);
        try {
            multiplier = Integer.parseInt(s);
        } catch (NumberFormatException ex) {
        }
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
