package beldetia.struc;

import beldetia.marvin.io.formats.cml.MrvExport;

import java.util.ArrayList;

/**
 * A molecule: a graph with a name, properties, an absolute stereo flag, an input format and its
 * S-groups in the order they were added.
 */
public class Molecule extends MoleculeGraph {
    /** Standard residues; residue type i + 1 is RESIDUES[i] (ResidueInfo keeps the same order). */
    private static final String[] RESIDUES = {"ALA", "ARG", "ASN", "ASP", "CYS", "GLN", "GLU",
        "GLY", "HIS", "ILE", "LEU", "LYS", "MET", "PHE", "PRO", "SER", "THR", "TRP", "TYR", "VAL"};
    private MPropertyContainer properties = new MPropertyContainer();
    private String name, inputFormat;
    private boolean absStereo, guiContracted;
    private ArrayList sgroups = new ArrayList();

    private Molecule m() {
        return (Molecule) graph();
    }

    /** The residue type of a standard three-letter residue name (any case), or 0. */
    public static int residueTypeOf(String name) {
        for (int i = 0; i < RESIDUES.length; i++) {
            if (RESIDUES[i].equalsIgnoreCase(name)) {
                return i + 1;
            }
        }
        return 0;
    }

    /** The three-letter name of a standard residue type, or null. */
    public static String residueNameOf(int type) {
        return type > 0 && type <= RESIDUES.length ? RESIDUES[type - 1] : null;
    }

    public MPropertyContainer properties() {
        return m().properties;
    }

    public String getName() {
        return m().name;
    }

    public void setName(String s) {
        m().name = s;
    }

    public boolean isAbsStereo() {
        return m().absStereo;
    }

    public void setAbsStereo(boolean b) {
        m().absStereo = b;
    }

    public String getInputFormat() {
        return m().inputFormat;
    }

    public void setInputFormat(String f) {
        m().inputFormat = f;
    }

    public void setGUIContracted(boolean b) {
        m().guiContracted = b;
    }

    /** Empties the molecule for a new read from the given format. */
    public void clearForImport(String format) {
        atoms.clear();
        bonds.clear();
        sgroups.clear();
        properties = new MPropertyContainer();
        name = null;
        absStereo = guiContracted = false;
        setDim(0);
        inputFormat = format;
    }

    public boolean isEmpty() {
        return getAtomCount() == 0;
    }

    /** The atom at index reset to atno, or a new atom appended when there is none there. */
    public MolAtom reuseAtom(int atno, int index) {
        if (index < getAtomCount()) {
            MolAtom a = getAtom(index);
            a.reset(atno);
            return a;
        }
        MolAtom a = new MolAtom(atno);
        add(a);
        return a;
    }

    /** Drops the atoms past count, with their bonds. */
    public void endReuse(int count) {
        for (int i = getAtomCount() - 1; i >= count; i--) {
            removeAtom(i);
        }
    }

    public void valenceCheck() {
        for (int i = 0; i < getAtomCount(); i++) {
            getAtom(i).valenceCheck();
        }
    }

    /** A plain molecule derives nothing from its coordinates (the reader sets the dimension). */
    public void revalidateCoordDependentProps() {
    }

    public int getSgroupCount() {
        return m().sgroups.size();
    }

    public Sgroup getSgroup(int i) {
        return (Sgroup) m().sgroups.get(i);
    }

    public void addSgroup(Sgroup sg) {
        m().sgroups.add(sg);
    }

    public void removeSgroup(Sgroup sg) {
        m().sgroups.remove(sg);
    }

    /** Adds the atom to the S-group, which the molecule then holds, or takes it out. */
    public void setSgroupParent(MolAtom a, Sgroup sg, boolean add) {
        if (add) {
            sg.addAtom(a);
            if (!m().sgroups.contains(sg)) {
                addSgroup(sg);
            }
        } else {
            sg.removeAtom(a);
        }
    }

    /** The held S-group with the fewest atoms that contains the atom, or null. */
    public Sgroup findSmallestSgroupContaining(MolAtom a) {
        Sgroup best = null;
        for (int i = 0; i < getSgroupCount(); i++) {
            Sgroup sg = getSgroup(i);
            if (sg.hasAtom(a) && (best == null || sg.getAtomCount() < best.getAtomCount())) {
                best = sg;
            }
        }
        return best;
    }

    public String toFormat(String fmt) {
        if (fmt.equalsIgnoreCase("mrv")) {
            return MrvExport.toMrv(this);
        }
        throw new IllegalArgumentException("unsupported format: " + fmt);
    }
}
