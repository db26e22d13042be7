package beldetia.struc;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * An atom (node) of a molecule graph with the properties the readers store. Special atomic
 * numbers as the readers use them: 110 atom list, 238 NOT list, 112 any atom (A), 113 hetero
 * atom (Q), 115 R atom, 117 pseudo atom, 118 X.
 * The Integer setters take null as unset, which stores 0, what the getters give for unset.
 */
public class MolAtom {
    private static final String[] SYMBOLS = {"H", "He",
        "Li", "Be", "B", "C", "N", "O", "F", "Ne", "Na", "Mg", "Al", "Si", "P", "S", "Cl", "Ar",
        "K", "Ca", "Sc", "Ti", "V", "Cr", "Mn", "Fe", "Co", "Ni", "Cu", "Zn", "Ga", "Ge", "As",
        "Se", "Br", "Kr", "Rb", "Sr", "Y", "Zr", "Nb", "Mo", "Tc", "Ru", "Rh", "Pd", "Ag", "Cd",
        "In", "Sn", "Sb", "Te", "I", "Xe", "Cs", "Ba", "La", "Ce", "Pr", "Nd", "Pm", "Sm", "Eu",
        "Gd", "Tb", "Dy", "Ho", "Er", "Tm", "Yb", "Lu", "Hf", "Ta", "W", "Re", "Os", "Ir", "Pt",
        "Au", "Hg", "Tl", "Pb", "Bi", "Po", "At", "Rn", "Fr", "Ra", "Ac", "Th", "Pa", "U", "Np",
        "Pu", "Am", "Cm", "Bk", "Cf", "Es", "Fm", "Md", "No", "Lr", "Rf", "Db", "Sg", "Bh", "Hs",
        "Mt", "Ds", "Rg", "Cn", "Nh", "Fl", "Mc", "Lv", "Ts", "Og"};
    // Common elements with their valence electrons; the usual valence follows from these.
    private static final int[] VAL_ATNO = {1, 5, 6, 7, 8, 9, 14, 15, 16, 17, 33, 34, 35, 52, 53};
    private static final int[] VAL_ELECTRONS = {1, 3, 4, 5, 6, 7, 4, 5, 6, 7, 5, 6, 7, 6, 7};

    MoleculeGraph parent;
    ArrayList bonds = new ArrayList();
    int parity;
    private int atno, charge, massno, radical, implicitH, valenceProp, atomMap;
    private double x, y, z;
    private int residueType, residueSeq, residueAtomId, rgroup, attach, electronProp, setSeq;
    private int extraLabelSetSeq, stereoGroupType, stereoGroupNumber, reactionStereo;
    private int minRepetitions, maxRepetitions;
    private int[] linkNodeOuter;
    private Sgroup attachSgroup;
    private int[] list;
    private String querystr, aliasstr, extraLabel;
    private long extraLabelColor;
    private boolean specIsotopeSymbolPreferred;
    private LinkedHashMap qprops;

    public MolAtom(int atno) {
        reset(atno);
    }

    /** Back to a fresh atom of the given atomic number; bonds and parent stay. */
    void reset(int atno) {
        this.atno = atno;
        charge = massno = radical = implicitH = valenceProp = atomMap = parity = 0;
        x = y = z = 0;
        residueType = residueSeq = residueAtomId = rgroup = attach = electronProp = setSeq = 0;
        extraLabelSetSeq = stereoGroupType = stereoGroupNumber = reactionStereo = 0;
        minRepetitions = maxRepetitions = 0;
        linkNodeOuter = new int[] {-1, -1};
        attachSgroup = null;
        list = null;
        querystr = aliasstr = extraLabel = null;
        extraLabelColor = 0;
        specIsotopeSymbolPreferred = false;
        qprops = new LinkedHashMap();
    }

    /** The atomic number of an element symbol (H to Og), or 0. */
    public static int numOf(String symbol) {
        for (int i = 0; i < SYMBOLS.length; i++) {
            if (SYMBOLS[i].equals(symbol)) {
                return i + 1;
            }
        }
        return 0;
    }

    /** The element symbol of an atomic number (1 to 118), or null. */
    public static String symbolOf(int atno) {
        return atno > 0 && atno <= SYMBOLS.length ? SYMBOLS[atno - 1] : null;
    }

    /** 1 when sorting the four takes an even number of swaps, -1 when odd, 0 when two are equal. */
    public static int paritySign(int a, int b, int c, int d) {
        int[] p = {a, b, c, d};
        int sign = 1;
        for (int i = 0; i < 4; i++) {
            for (int j = i + 1; j < 4; j++) {
                if (p[i] == p[j]) {
                    return 0;
                } else if (p[i] > p[j]) {
                    sign = -sign;
                }
            }
        }
        return sign;
    }

    public MoleculeGraph getParent() {
        return parent;
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int i) {
        return (MolBond) bonds.get(i);
    }

    /** The index of the bond to the given neighbour among this atom's bonds, -1 when not bonded. */
    public int getLigandIndex(MolAtom a) {
        for (int i = 0; i < bonds.size(); i++) {
            if (getBond(i).getOtherAtom(this) == a) {
                return i;
            }
        }
        return -1;
    }

    /** The number of bonded H atoms. */
    public int getExplicitHcount() {
        int n = 0;
        for (int i = 0; i < bonds.size(); i++) {
            if (getBond(i).getOtherAtom(this).getAtno() == 1) {
                n++;
            }
        }
        return n;
    }

    /**
     * Recomputes the implicit H count: the smallest usual valence that covers the bonds (an
     * aromatic bond counts 1.5, a coordinate bond 0, a query bond 1) and the radical, less those.
     * Atoms outside the table (query, list, pseudo, R atoms among them) get none.
     */
    public void valenceCheck() {
        implicitH = 0;
        int v = -1;
        for (int i = 0; i < VAL_ATNO.length; i++) {
            if (VAL_ATNO[i] == atno) {
                v = VAL_ELECTRONS[i];
            }
        }
        if (v < 0) {
            return;
        }
        int e = v - charge; // a charge shifts the element to its isoelectronic neighbour
        int val = Math.min(e, (atno <= 2 ? 2 : 8) - e);
        int half = 0; // bond orders in half units
        for (int i = 0; i < bonds.size(); i++) {
            int t = getBond(i).getType();
            half += t == 4 ? 3 : t == 9 ? 0 : t == 2 || t == 3 ? 2 * t : 2;
        }
        // radical codes 1, 2, 3 and their variants 6, 10 and 7, 11: the low two bits give the
        // valences the unpaired electrons take
        int used = (half + 1) / 2 + (radical & 3);
        // from the third period on, groups 15 to 17 also take the valences two, four, ... higher
        while (val < used && atno > 10 && v >= 5 && val + 2 <= e) {
            val += 2;
        }
        implicitH = Math.max(0, val - used);
    }

    public int getAtno() { return atno; }
    public void setAtno(int n) { atno = n; }
    public double getX() { return x; }
    public void setX(double v) { x = v; }
    public double getY() { return y; }
    public void setY(double v) { y = v; }
    public double getZ() { return z; }
    public void setZ(double v) { z = v; }

    public void setXYZ(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getCharge() { return charge; }
    public void setCharge(int c) { charge = c; }
    public int getMassno() { return massno; }
    public void setMassno(int m) { massno = m; }
    public int getRadical() { return radical; }
    public void setRadical(int r) { radical = r; }
    public int getImplicitHcount() { return implicitH; }
    public void setImplicitHcount(int h) { implicitH = h; }
    /** The implicit H count without query H counts, which live in the query properties. */
    public int getNonQueryImplicitHcount() { return implicitH; }
    public void setNonQueryImplicitHcount(int h) { implicitH = h; }
    public int getValenceProp() { return valenceProp; }
    public void setValenceProp(int v) { valenceProp = v; }
    public void setValenceProp(Integer v) { valenceProp = v == null ? 0 : v.intValue(); }
    public int getAtomMap() { return atomMap; }
    public void setAtomMap(int m) { atomMap = m; }
    public int getResidueType() { return residueType; }
    public void setResidueType(int t) { residueType = t; }
    public int getResidueSeq() { return residueSeq; }
    public void setResidueSeq(int s) { residueSeq = s; }
    public void setResidueSeq(Integer s) { residueSeq = s == null ? 0 : s.intValue(); }
    public int getResidueAtomId() { return residueAtomId; }
    public void setResidueAtomId(int id) { residueAtomId = id; }
    public int getRgroup() { return rgroup; }
    public void setRgroup(int r) { rgroup = r; }
    public int getAttach() { return attach; }
    public Sgroup getAttachSgroup() { return attachSgroup; }

    public void setAttach(int a, Sgroup sg) {
        attach = a;
        attachSgroup = sg;
    }

    public int[] getList() { return list; }
    public void setList(int[] l) { list = l; }
    public String getQuerystr() { return querystr; }
    public void setQuerystr(String s) { querystr = s; }
    public String getAliasstr() { return aliasstr; }
    public void setAliasstr(String s) { aliasstr = s; }
    public String getExtraLabel() { return extraLabel; }
    public void setExtraLabel(String s) { extraLabel = s; }
    public long getExtraLabelColor() { return extraLabelColor; }
    public void setExtraLabelColor(long c) { extraLabelColor = c; }
    public int getExtraLabelSetSeq() { return extraLabelSetSeq; }
    public void setExtraLabelSetSeq(int s) { extraLabelSetSeq = s; }
    /** The lone pair count. */
    public int getElectronProp() { return electronProp; }
    public void setElectronProp(Integer n) { electronProp = n == null ? 0 : n.intValue(); }
    public int getSetSeq() { return setSeq; }
    public void setSetSeq(int s) { setSeq = s; }
    public int getStereoGroupType() { return stereoGroupType; }
    public void setStereoGroupType(int t) { stereoGroupType = t; }
    public int getStereoGroupNumber() { return stereoGroupNumber; }
    public void setStereoGroupNumber(int n) { stereoGroupNumber = n; }
    public int getReactionStereo() { return reactionStereo; }
    public void setReactionStereo(int s) { reactionStereo = s; }
    public boolean isSpecIsotopeSymbolPreferred() { return specIsotopeSymbolPreferred; }
    public void setSpecIsotopeSymbolPreferred(boolean b) { specIsotopeSymbolPreferred = b; }
    public int getMinRepetitions() { return minRepetitions; }
    public void setMinRepetitions(int n) { minRepetitions = n; }
    public int getMaxRepetitions() { return maxRepetitions; }
    public void setMaxRepetitions(int n) { maxRepetitions = n; }
    /** The ligand index of link-node outer atom i (0 or 1), -1 when unset. */
    public int getLinkNodeOuterAtom(int i) { return linkNodeOuter[i]; }
    public void setLinkNodeOuterAtom(int i, int ligand) { linkNodeOuter[i] = ligand; }

    /** A String or an Integer, or null when unset. */
    public Object getQProp(String key) {
        return qprops.get(key);
    }

    /** null removes the property. */
    public void setQProp(String key, String value) {
        if (value == null) {
            qprops.remove(key);
        } else {
            qprops.put(key, value);
        }
    }

    public void setQProp(String key, int value) {
        qprops.put(key, new Integer(value));
    }

    /** The keys of the set query properties, in the order they were first set. */
    public String[] getQPropNames() {
        return (String[]) qprops.keySet().toArray(new String[qprops.size()]);
    }
}
