package beldetia.marvin.modules;

/**
 * Atom names of the standard residues. The residue types are those of Molecule.residueTypeOf;
 * the id of an atom name is its place in the residue's list, counting from 1.
 */
public class ResidueInfo {
    private static final String BACKBONE = "N CA C O OXT ";
    private static final String[] SIDE_CHAINS = {
        "CB", // ALA
        "CB CG CD NE CZ NH1 NH2", // ARG
        "CB CG OD1 ND2", // ASN
        "CB CG OD1 OD2", // ASP
        "CB SG", // CYS
        "CB CG CD OE1 NE2", // GLN
        "CB CG CD OE1 OE2", // GLU
        "", // GLY
        "CB CG ND1 CD2 CE1 NE2", // HIS
        "CB CG1 CG2 CD1", // ILE
        "CB CG CD1 CD2", // LEU
        "CB CG CD CE NZ", // LYS
        "CB CG SD CE", // MET
        "CB CG CD1 CD2 CE1 CE2 CZ", // PHE
        "CB CG CD", // PRO
        "CB OG", // SER
        "CB OG1 CG2", // THR
        "CB CG CD1 CD2 NE1 CE2 CE3 CZ2 CZ3 CH2", // TRP
        "CB CG CD1 CD2 CE1 CE2 CZ OH", // TYR
        "CB CG1 CG2"}; // VAL

    /** The id of the atom name within the residue type, or 0 when the residue has no such atom. */
    public static int getAtomId(int residueType, String atomName) {
        if (residueType < 1 || residueType > SIDE_CHAINS.length) {
            return 0;
        }
        String[] names = (BACKBONE + SIDE_CHAINS[residueType - 1]).split(" ");
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(atomName)) {
                return i + 1;
            }
        }
        return 0;
    }
}
