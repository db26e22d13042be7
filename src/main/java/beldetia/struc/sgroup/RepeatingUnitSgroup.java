package beldetia.struc.sgroup;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.ArrayList;

/**
 * Repeating unit or polymer S-group of the type given (2 SRU, 5 copolymer, 6 crosslink,
 * 7 modification, 11 any polymer, 15 graft), with the bonds crossing its head and tail brackets.
 */
public class RepeatingUnitSgroup extends Sgroup {
    private int subType;      // copolymer kind: 0 none, 1 alternating, 2 random, 3 block
    private int connectivity; // 0 either/unknown, 1 head-to-head, 2 head-to-tail
    private MolBond[] headBonds = new MolBond[0]; // empty until set
    private MolBond[] tailBonds = new MolBond[0];

    public RepeatingUnitSgroup(Molecule mol, int type) {
        super(mol, type);
    }

    public int getSubType() {
        return subType;
    }

    public void setSubType(int t) {
        subType = t;
    }

    public int getConnectivity() {
        return connectivity;
    }

    public void setConnectivity(int c) {
        connectivity = c;
    }

    public MolBond[] getHeadCrossingBonds() {
        return headBonds;
    }

    public void setHeadCrossingBonds(MolBond[] b) {
        headBonds = b;
    }

    public MolBond[] getTailCrossingBonds() {
        return tailBonds;
    }

    public void setTailCrossingBonds(MolBond[] b) {
        tailBonds = b;
    }

    /**
     * Pairs the lists by position: bonds.get(i) joins the head crossing bonds and
     * correspondence.get(i), its counterpart, the tail ones. Unpaired entries are ignored.
     */
    public void addCrossingBonds(ArrayList correspondence, ArrayList bonds) {
        int n = Math.min(correspondence.size(), bonds.size());
        MolBond[] h = new MolBond[headBonds.length + n];
        MolBond[] t = new MolBond[tailBonds.length + n];
        System.arraycopy(headBonds, 0, h, 0, headBonds.length);
        System.arraycopy(tailBonds, 0, t, 0, tailBonds.length);
        for (int i = 0; i < n; i++) {
            h[headBonds.length + i] = (MolBond) bonds.get(i);
            t[tailBonds.length + i] = (MolBond) correspondence.get(i);
        }
        headBonds = h;
        tailBonds = t;
    }
}
