package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

/** Multicenter S-group, type 14: its atoms share one bond to the central atom. */
public class MulticenterSgroup extends Sgroup {
    private MolAtom centralAtom;

    public MulticenterSgroup(Molecule mol) {
        super(mol, 14);
    }

    public MolAtom getCentralAtom() {
        return centralAtom;
    }

    public void setCentralAtom(MolAtom a) {
        centralAtom = a;
    }
}
