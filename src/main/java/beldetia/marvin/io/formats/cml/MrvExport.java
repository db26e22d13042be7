package beldetia.marvin.io.formats.cml;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Writes a molecule, reaction or R-group structure as MRV text, each value under the attribute or
 * element that CMLImport and MrvImport read it from. Atom ids are a1, a2, ..., bond ids b1, ...
 * (per graph level, as the crossing bond lists count them), S-group ids sg1, ...
 */
public class MrvExport {
    // radical codes in the order of their names
    private static final int[] RADICALS = {1, 2, 6, 10, 3, 7, 11};
    private static final String[] RADICAL_NAMES = {"monovalent", "divalent", "divalent1",
        "divalent3", "trivalent", "trivalent2", "trivalent4"};
    // mrvReactingCenter value of each setting of the reacting-centre bits (flags >> 26 & 7)
    private static final String[] REACTING_CENTERS = {null, "1", "4", "8", "12", "-1", "2", "0"};
    private static final String[] QUERY_BOND_TYPES = {"Any", null, null, null, "A", "SD", "SA", "DA"};
    private static final String[] COPOLYMER_ROLES = {"CopolymerSgroup",
        "AlternatingCopolymerSgroup", "RandomCopolymerSgroup", "BlockCopolymerSgroup"};

    private StringBuffer sb = new StringBuffer();
    private int molCount;
    private int atomCount;
    private Hashtable atomIds;
    private Hashtable sgIds;
    private ArrayList sgroups;

    public static String toMrv(Molecule mol) {
        MrvExport ex = new MrvExport();
        ex.sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<cml>\n<MDocument");
        // extra label colours come from the document's colour of each extra label set
        StringBuffer rgbs = new StringBuffer();
        Hashtable sets = new Hashtable();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            Integer set = new Integer(mol.getAtom(i).getExtraLabelSetSeq());
            long c = mol.getAtom(i).getExtraLabelColor();
            if (c != 0 && sets.put(set, set) == null) {
                rgbs.append(rgbs.length() == 0 ? "" : ",").append(set)
                    .append(String.format(":#%06x|#%06x", new Long(c >>> 32), new Long(c & 0xffffffffL)));
            }
        }
        ex.attr("extraLabelSetRGB", rgbs.length() == 0 ? null : rgbs);
        ex.sb.append(">\n<MChemicalStruct>\n");
        if (mol instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule) mol;
            ex.structure(rg.getRoot());
            for (int i = 0; i < rg.getRgroupCount(); i++) {
                int logic = rg.getRlogic(i);
                ex.sb.append("<Rgroup");
                ex.attr("rgroupID", String.valueOf(rg.getRgroupId(i)));
                if ((logic & 0x8000) != 0) {
                    ex.attr("thenR", String.valueOf((logic >> 16) & 0x7fff));
                }
                ex.attr("restH", logic < 0 ? "true" : null);
                ex.attr("rlogicRange", rg.getRlogicRange(i));
                ex.sb.append(">\n");
                for (int j = 0; j < rg.getRgroupMemberCount(i); j++) {
                    ex.molecule(rg.getRgroupMember(i, j));
                }
                ex.sb.append("</Rgroup>\n");
            }
        } else {
            ex.structure(mol);
        }
        ex.sb.append("</MChemicalStruct>\n</MDocument>\n</cml>\n");
        return ex.sb.toString();
    }

    private void structure(Molecule mol) {
        if (!(mol instanceof RxnMolecule)) {
            molecule(mol);
            return;
        }
        RxnMolecule rxn = (RxnMolecule) mol;
        sb.append("<reaction");
        attr("title", rxn.getName());
        attr("absStereo", rxn.isAbsStereo() ? "true" : null);
        sb.append(">\n<arrow");
        attr("type", rxn.getReactionArrowTypeName());
        DPoint3[] p = rxn.getReactionArrow(false);
        if (p != null && p.length > 1) {
            attr("x1", p[0].x);
            attr("y1", p[0].y);
            attr("x2", p[1].x);
            attr("y2", p[1].y);
        }
        sb.append("/>\n");
        for (int i = 0; i < CMLImport.REACTION_LIST_IDS.length; i++) {
            int type = CMLImport.REACTION_LIST_IDS[i];
            if (rxn.getComponentCount(type) == 0) {
                continue;
            }
            sb.append('<').append(CMLImport.REACTION_LIST_STRINGS[i]).append(">\n");
            for (int j = 0; j < rxn.getComponentCount(type); j++) {
                molecule(rxn.getComponent(type, j));
            }
            sb.append("</").append(CMLImport.REACTION_LIST_STRINGS[i]).append(">\n");
        }
        sb.append("</reaction>\n");
    }

    private void molecule(Molecule mol) {
        atomIds = new Hashtable();
        sgIds = new Hashtable();
        sgroups = new ArrayList();
        atomCount = 0;
        ArrayList top = new ArrayList();
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            if (mol.getSgroup(i).getParentSgroup() == null) {
                top.add(mol.getSgroup(i));
                number(mol.getSgroup(i));
            }
        }
        sb.append("<molecule");
        attr("molID", "m" + (++molCount));
        attr("title", mol.getName());
        attr("absStereo", mol.isAbsStereo() ? "true" : null);
        sb.append(">\n");
        ArrayList atoms = new ArrayList();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            atoms.add(mol.getAtom(i));
        }
        ArrayList bonds = new ArrayList();
        for (int i = 0; i < mol.getBondCount(); i++) {
            bonds.add(mol.getBond(i));
        }
        graph(atoms, bonds, mol.getDim());
        for (int i = 0; i < top.size(); i++) {
            sgroup((Sgroup) top.get(i), mol.getDim());
        }
        sb.append("</molecule>\n");
    }

    /** Gives the S-group and its descendants their ids, in the order they are written. */
    private void number(Sgroup sg) {
        if (sgIds.get(sg) == null) {
            sgroups.add(sg);
            sgIds.put(sg, "sg" + sgroups.size());
            for (int i = 0; i < sg.getChildSgroupCount(); i++) {
                number(sg.getChildSgroup(i));
            }
        }
    }

    /** The atomArray and bondArray of one graph level; the atoms get their ids here. */
    private void graph(ArrayList atoms, ArrayList bonds, int dim) {
        for (int i = 0; i < atoms.size(); i++) {
            atomIds.put(atoms.get(i), "a" + (++atomCount));
        }
        if (atoms.size() > 0) {
            sb.append("<atomArray>\n");
            for (int i = 0; i < atoms.size(); i++) {
                atom((MolAtom) atoms.get(i), dim);
            }
            sb.append("</atomArray>\n");
        }
        if (bonds.size() > 0) {
            sb.append("<bondArray>\n");
            for (int i = 0; i < bonds.size(); i++) {
                bond((MolBond) bonds.get(i), i + 1);
            }
            sb.append("</bondArray>\n");
        }
    }

    private void atom(MolAtom a, int dim) {
        int atno = a.getAtno();
        sb.append("<atom");
        attr("id", atomIds.get(a));
        String sym = atno == 115 || a instanceof SgroupAtom ? "R" : atno == 118 ? "X"
            : atno == 110 || atno == 238 ? "L" : atno == 112 ? "A" : atno == 113 ? "Q"
            : atno == 117 ? "*" : atno > 0 && atno < 119 ? MolAtom.symbolOf(atno) : "*";
        attr("elementType", sym);
        if (dim == 3) {
            attr("x3", a.getX());
            attr("y3", a.getY());
            attr("z3", a.getZ());
        } else if (dim != 0) {
            attr("x2", a.getX());
            attr("y2", a.getY());
        }
        attr("formalCharge", a.getCharge());
        // the total H count, so that the implicit count reads back as it is and is not recomputed
        attr("hydrogenCount", String.valueOf(a.getImplicitHcount() + a.getExplicitHcount()));
        attr("mrvValence", a.getValenceProp());
        attr("isotope", a.getMassno());
        if (a.getResidueType() != 0) {
            String rn = Molecule.residueNameOf(a.getResidueType());
            attr("residueType", rn != null ? rn : "UNK" + a.getResidueType());
        }
        attr("residueId", a.getResidueSeq());
        attr("residueAtomName", a.getResidueAtomId());
        attr("mrvMap", a.getAtomMap());
        int rs = a.getReactionStereo();
        attr("reactionStereo", rs == 1 ? "Inv" : rs == 2 ? "Ret" : null);
        int sgt = a.getStereoGroupType();
        attr("mrvStereoGroup", sgt == 1 ? "abs" : sgt == 2 ? "or" + a.getStereoGroupNumber()
             : sgt == 3 ? "and" + a.getStereoGroupNumber() : null);
        attr("mrvSpecIsotopeSymbolPreferred", a.isSpecIsotopeSymbolPreferred() ? "1" : null);
        int rad = a.getRadical();
        if (rad != 0) {
            String name = String.valueOf(rad);
            for (int i = 0; i < RADICALS.length; i++) {
                if (RADICALS[i] == rad) {
                    name = RADICAL_NAMES[i];
                }
            }
            attr("radical", name);
        }
        attr("lonePair", a.getElectronProp());
        attr("rgroupRef", a.getRgroup());
        attr("sgroupRef", id(sgIds, sgroupOf(a)));
        attr("attachmentPoint", a.getAttach());
        attr("mrvQueryProps", queryProps(a));
        if (atno == 117) {
            attr("mrvPseudo", atomString(a.getAliasstr()));
        } else if (a.getAliasstr() != null) {
            attr("mrvAlias", atomString(a.getAliasstr()));
        }
        if (a.getExtraLabel() != null) {
            attr("mrvExtraLabel", atomString(a.getExtraLabel()));
        }
        attr("mrvSetSeq", a.getSetSeq());
        attr("mrvSetExtraLabelSeq", a.getExtraLabelSetSeq());
        if (a.getMaxRepetitions() > 0) {
            int min = a.getMinRepetitions();
            attr("mrvLinkNodeRep", (min == 1 ? "" : min + "-") + a.getMaxRepetitions());
            int o0 = a.getLinkNodeOuterAtom(0);
            int o1 = a.getLinkNodeOuterAtom(1);
            attr("mrvLinkNodeOut", o1 >= 0 ? o0 + "," + o1 : o0 >= 0 ? String.valueOf(o0) : null);
        }
        String parity = parity(a);
        if (parity == null) {
            sb.append("/>\n");
        } else {
            sb.append(">").append(parity).append("</atom>\n");
        }
    }

    /** The superatom or multiple group an atom names by sgroupRef, or null. */
    private Sgroup sgroupOf(MolAtom a) {
        Sgroup found = null;
        for (int i = 0; i < sgroups.size(); i++) {
            Sgroup sg = (Sgroup) sgroups.get(i);
            if (sg instanceof SuperatomSgroup && ((SuperatomSgroup) sg).getSuperAtom() == a) {
                return sg;
            }
            // members of a contracted superatom are written inside it, not tied by sgroupRef
            boolean byRef = sg instanceof MultipleSgroup
                || sg instanceof SuperatomSgroup && ((SuperatomSgroup) sg).isExpanded();
            if (byRef && sg.hasAtom(a) && (found == null || sg.getAtomCount() < found.getAtomCount())) {
                found = sg;
            }
        }
        return found;
    }

    /** The atomParity element of an atom with three or four ligands and a parity, or null. */
    private String parity(MolAtom a) {
        MoleculeGraph g = a.getParent();
        int p = g == null || g.indexOf(a) < 0 ? 0 : g.getParity(g.indexOf(a));
        int n = a.getBondCount();
        if ((p != 16 && p != 32) || n < 3 || n > 4) {
            return null;
        }
        // the ligands in their own order, so the permutation sign is 1 and the text is the parity
        StringBuffer refs = new StringBuffer();
        for (int i = 0; i < n; i++) {
            Object id = atomIds.get(a.getBond(i).getOtherAtom(a));
            if (id == null) {
                return null;
            }
            refs.append(i == 0 ? "" : " ").append(id);
        }
        return "<atomParity atomRefs4=\"" + refs + "\">" + (p == 32 ? "1" : "-1") + "</atomParity>";
    }

    /** mrvQueryProps: atom list or A:/Q: head, then the key-value pairs, then str: text. */
    private static String queryProps(MolAtom a) {
        StringBuffer q = new StringBuffer();
        int atno = a.getAtno();
        int[] list = a.getList();
        if ((atno == 110 || atno == 238) && list != null) {
            char op = atno == 110 ? ',' : '!';
            q.append('L');
            for (int i = 0; i < list.length; i++) {
                q.append(op).append(MolAtom.symbolOf(list[i]));
            }
            q.append(':');
        } else if (atno == 112 || atno == 113) {
            q.append(atno == 112 ? "A:" : "Q:");
        }
        String[] keys = a.getQPropNames();
        for (int i = 0; i < keys.length; i++) {
            String k = keys[i];
            Object v = a.getQProp(k);
            // only the keys CMLImport reads back; the valence goes to mrvValence
            if (k.length() == 0 || "HXRraushD".indexOf(k.charAt(0)) < 0 || !(v instanceof Integer)) {
                continue;
            }
            int val = ((Integer) v).intValue();
            boolean sRb = k.equals("s") || k.equals("rb");
            q.append(k).append(sRb && val == 0 ? "-1" : sRb && val == -2 ? "*" : String.valueOf(val)).append(';');
        }
        if (a.getQuerystr() != null) {
            q.append("str:").append(a.getQuerystr());
        }
        return q.length() == 0 ? null : q.toString();
    }

    /** Alias, pseudo and extra label text: "." for empty, backslashes as \\u005c escapes. */
    private static String atomString(String s) {
        if (s == null || s.length() == 0) {
            return ".";
        }
        StringBuffer e = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            e.append(c == '\\' ? "\\u005c" : String.valueOf(c));
        }
        return e.toString();
    }

    private void bond(MolBond b, int seq) {
        sb.append("<bond");
        attr("id", "b" + seq);
        attr("atomRefs2", atomIds.get(b.getAtom1()) + " " + atomIds.get(b.getAtom2()));
        if (b instanceof QueryBond) {
            // a str: query bond is made from its query string alone
            attr("mrvQueryProps", "str:" + ((QueryBond) b).getQuerystr());
            sb.append("/>\n");
            return;
        }
        int f = b.getFlags();
        int t = f & 0xf;
        if (t == 9) {
            attr("convention", "cxn:coord");
        } else if (t < QUERY_BOND_TYPES.length && QUERY_BOND_TYPES[t] != null && t != 4) {
            attr("queryType", QUERY_BOND_TYPES[t]);
        } else {
            attr("order", t == 4 ? "A" : String.valueOf(t));
        }
        int topo = f & 0xc00;
        attr("topology", topo == 0x400 ? "ring" : topo == 0x800 ? "chain" : null);
        attr("mrvSetSeq", (f >> 12) & 0x3f);
        attr("mrvReactingCenter", REACTING_CENTERS[(f >> 26) & 7]);
        int ct = f & 0x3c0;
        int w = f & 0x30;
        if (ct == 0 && w == 0) {
            sb.append("/>\n");
            return;
        }
        sb.append(">");
        if (ct == 0x80 || ct == 0x40) {
            sb.append("<bondStereo>").append(ct == 0x80 ? "C" : "T").append("</bondStereo>");
        } else if (ct != 0) {
            // the BeldeTia convention replaces all of 0x3f0, so it comes before the wedge
            String v = ((f & 0x80) != 0 ? ",C" : "") + ((f & 0x40) != 0 ? ",T" : "")
                + ((f & 0x100) != 0 ? ",CTUnspec" : "") + ((f & 0x200) != 0 ? ",CARE" : "");
            sb.append("<bondStereo convention=\"BeldeTia\" conventionValue=\"")
                .append(v.substring(1)).append("\"/>");
        }
        if (w == 0x30) {
            sb.append("<bondStereo convention=\"MDL\" conventionValue=\"4\"/>");
        } else if (w != 0) {
            sb.append("<bondStereo>").append(w == 0x10 ? "W" : "H").append("</bondStereo>");
        }
        sb.append("</bond>\n");
    }

    private void sgroup(Sgroup sg, int dim) {
        sb.append("<molecule");
        attr("id", sgIds.get(sg));
        int type = sg.getType();
        String role;
        if (sg instanceof SuperatomSgroup) {
            role = "SuperatomSgroup";
        } else if (sg instanceof MultipleSgroup) {
            role = "MultipleSgroup";
        } else if (sg instanceof DataSgroup) {
            role = "DataSgroup";
        } else if (sg instanceof MulticenterSgroup) {
            role = "MulticenterSgroup";
        } else if (sg instanceof RepeatingUnitSgroup) {
            int sub = ((RepeatingUnitSgroup) sg).getSubType();
            role = type == 2 ? "SruSgroup" : type == 11 ? "AnyPolymerSgroup" : type == 6 ? "CrosslinkSgroup"
                : type == 15 ? "GraftSgroup" : type == 7 ? "ModificationSgroup"
                : COPOLYMER_ROLES[sub >= 0 && sub < 4 ? sub : 0];
        } else {
            role = type == 13 ? "ComponentSgroup" : type == 8 ? "MixtureSgroup"
                : type == 9 ? "FormulationSgroup" : type == 4 ? "MerSgroup"
                : type == 3 ? "MonomerSgroup" : "GenericSgroup";
        }
        attr("role", role);
        // the title is kept by all but data and multicenter groups, and sets a multiple group contracted
        if (!(sg instanceof DataSgroup || sg instanceof MulticenterSgroup
              || sg instanceof MultipleSgroup && ((MultipleSgroup) sg).isExpanded())) {
            attr("title", sg.getSubscript());
        }
        int cl = sg.getChargeLocation();
        attr("charge", cl == 1 ? "onAtoms" : cl == 2 ? "onBracket" : null);
        ArrayList inner = null;
        if (sg instanceof SuperatomSgroup) {
            SgroupAtom sa = ((SuperatomSgroup) sg).getSuperAtom();
            attr("leftName", sa.getLeftName());
            attr("rightName", sa.getRightName());
            // -1, AUTO, is what a superatom has when the attribute is absent
            attr("labelCenter", sa.getLabelCenter() == -1 ? null : String.valueOf(sa.getLabelCenter()));
            if (!((SuperatomSgroup) sg).isExpanded()) {
                inner = new ArrayList();
                for (int i = 0; i < sg.getAtomCount(); i++) {
                    if (atomIds.get(sg.getAtom(i)) == null) {
                        inner.add(sg.getAtom(i));
                    }
                }
            }
        } else if (sg instanceof MultipleSgroup) {
            MultipleSgroup msg = (MultipleSgroup) sg;
            StringBuffer refs = new StringBuffer();
            for (int i = 0; i < msg.getRepeatingUnitAtomCount(); i++) {
                refs.append(i == 0 ? "" : " ").append(atomIds.get(msg.getRepeatingUnitAtom(i)));
            }
            attr("atomRefs", refs.toString());
        } else {
            atomRefs(sg);
        }
        if (sg instanceof DataSgroup) {
            dataAttrs((DataSgroup) sg);
        } else if (sg instanceof MulticenterSgroup) {
            attr("center", id(atomIds, ((MulticenterSgroup) sg).getCentralAtom()));
        } else if (sg instanceof RepeatingUnitSgroup) {
            RepeatingUnitSgroup ru = (RepeatingUnitSgroup) sg;
            int c = ru.getConnectivity();
            attr("connect", c == 1 ? "hh" : c == 2 ? "ht" : null);
            MolBond[] head = ru.getHeadCrossingBonds();
            MolBond[] tail = ru.getTailCrossingBonds();
            MoleculeGraph g = sg.getParentMolecule();
            if (head.length == 2 && tail.length == 2) {
                attr("bondList", bondRefs(g, new MolBond[] {head[0], head[1], tail[0], tail[1]}));
            } else if (head.length > 0) {
                attr("bondList", bondRefs(g, head));
                attr("correspondence", bondRefs(g, tail));
            }
        }
        if (inner == null && sg.getChildSgroupCount() == 0) {
            sb.append("/>\n");
            return;
        }
        sb.append(">\n");
        if (inner != null) {
            ArrayList bonds = new ArrayList();
            for (int i = 0; i < inner.size(); i++) {
                MolAtom a = (MolAtom) inner.get(i);
                for (int j = 0; j < a.getBondCount(); j++) {
                    MolBond b = a.getBond(j);
                    if (inner.contains(b.getOtherAtom(a)) && !bonds.contains(b)) {
                        bonds.add(b);
                    }
                }
            }
            graph(inner, bonds, dim);
        }
        for (int i = 0; i < sg.getChildSgroupCount(); i++) {
            sgroup(sg.getChildSgroup(i), dim);
        }
        sb.append("</molecule>\n");
    }

    private void atomRefs(Sgroup sg) {
        StringBuffer refs = new StringBuffer();
        for (int i = 0; i < sg.getAtomCount(); i++) {
            Object id = atomIds.get(sg.getAtom(i));
            if (id != null) {
                refs.append(refs.length() == 0 ? "" : " ").append(id);
            }
        }
        attr("atomRefs", refs.toString());
    }

    /** Bond ids by position in the graph, as CMLImport's index lists count them. */
    private static String bondRefs(MoleculeGraph g, MolBond[] bonds) {
        StringBuffer refs = new StringBuffer();
        for (int i = 0; i < bonds.length; i++) {
            refs.append(i == 0 ? "b" : " b").append(g.indexOf(bonds[i]) + 1);
        }
        return refs.toString();
    }

    private void dataAttrs(DataSgroup d) {
        attr("fieldName", d.getFieldName());
        attr("fieldType", d.getFieldType());
        attr("units", d.getUnits());
        attr("x", d.getX());
        attr("y", d.getY());
        attr("dataDetached", d.isDataDetached() ? null : "false");
        attr("placement", d.isAbsolutePlacement() ? null : "Relative");
        attr("unitsDisplayed", d.isUnitDisplayed() ? "Unit displayed" : null);
        attr("displayedChars", d.getDisplayedChars());
        attr("displayedLines", d.getDisplayedLines());
        attr("tag", d.getTag() == 0 ? null : String.valueOf(d.getTag()));
        attr("pos", d.getPos());
        attr("queryType", d.getQueryCode());
        attr("queryOp", d.getQueryOp());
        for (int i = 0; i < d.getDataLineCount(); i++) {
            attr("fieldData" + (i == 0 ? "" : String.valueOf(i)), d.getDataLine(i));
        }
    }

    private static Object id(Hashtable ids, Object o) {
        return o == null ? null : ids.get(o);
    }

    /** An integer attribute, left out when 0 (unset). */
    private void attr(String name, int v) {
        if (v != 0) {
            attr(name, String.valueOf(v));
        }
    }

    private void attr(String name, double v) {
        attr(name, v == Math.rint(v) && Math.abs(v) < 1e15 ? String.valueOf((long) v) : String.valueOf(v));
    }

    /** A string attribute with XML special characters escaped, left out when null. */
    private void attr(String name, Object value) {
        if (value == null) {
            return;
        }
        String s = value.toString();
        sb.append(' ').append(name).append("=\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '&') {
                sb.append("&amp;");
            } else if (c == '<') {
                sb.append("&lt;");
            } else if (c == '>') {
                sb.append("&gt;");
            } else if (c == '"') {
                sb.append("&quot;");
            } else if (c == '\n' || c == '\r' || c == '\t') {
                sb.append("&#").append((int) c).append(';');
            } else {
                sb.append(c);
            }
        }
        sb.append('"');
    }
}
