package beldetia.struc.graphics;

import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;

/**
 * A point bound to atoms: it lies at their weighted mean position (equal weights when none are
 * given), or at the origin while it has no atoms.
 */
public class MAtomSetPoint extends MPoint {
    private MolAtom[] atoms;
    private double[] weights;

    public MAtomSetPoint() {
        super(0, 0, 0);
    }

    public MolAtom[] getAtoms() {
        return atoms;
    }

    public void setAtoms(MolAtom[] a) {
        atoms = a;
    }

    public void setWeights(double[] w) {
        weights = w;
    }

    public double getX() {
        return mean(0);
    }

    public double getY() {
        return mean(1);
    }

    public double getZ() {
        return mean(2);
    }

    private double mean(int axis) {
        if (atoms == null || atoms.length == 0) {
            return 0;
        }
        double s = 0, ws = 0;
        for (int i = 0; i < atoms.length; ++i) {
            MolAtom a = atoms[i];
            double w = weights == null ? 1 : weights[i];
            s += w * (axis == 0 ? a.getX() : axis == 1 ? a.getY() : a.getZ());
            ws += w;
        }
        return s / ws;
    }
}
