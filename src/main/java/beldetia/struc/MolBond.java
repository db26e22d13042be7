package beldetia.struc;

/**
 * A bond between two atoms. The flags are packed as CMLImport packs them: the order in the low
 * four bits (1 to 3, 4 aromatic, 5 to 7 and 0 query types, 9 coordinate), wedge bits 0x30 (0x10
 * up, 0x20 down, 0x30 either), C/T bits 0xc0 (0x80 cis, 0x40 trans), 0x100 C/T unspecified, 0x200
 * C/T care, topology 0xc00 (0x400 ring, 0x800 chain), the set sequence in bits 12 to 17 and the
 * reacting-centre bits from 0x4000000 to 0x1c000000.
 */
public class MolBond {
    private MolAtom atom1, atom2;
    private int flags;

    public MolBond(MolAtom from, MolAtom to, int flags) {
        atom1 = from;
        atom2 = to;
        this.flags = flags;
    }

    public MolAtom getAtom1() {
        return atom1;
    }

    public MolAtom getAtom2() {
        return atom2;
    }

    public int getFlags() {
        return flags;
    }

    /** The order or query type: the low four bits of the flags. */
    public int getType() {
        return flags & 0xf;
    }

    public MolAtom getOtherAtom(MolAtom a) {
        return a == atom1 ? atom2 : atom1;
    }

    /** Puts b in place of the end a. */
    void replace(MolAtom a, MolAtom b) {
        if (atom1 == a) {
            atom1 = b;
        }
        if (atom2 == a) {
            atom2 = b;
        }
    }
}
