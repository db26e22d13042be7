package beldetia.struc;

import java.util.ArrayList;

/**
 * A root structure with R-group definitions. Its graph, S-group and molecule-level calls act on
 * the root. Each R-group has an id, member molecules, an R-logic word and an R-logic range.
 */
public class RgMolecule extends Molecule {
    private Molecule root = new Molecule();
    private ArrayList rgroups = new ArrayList();

    private static class Rgroup {
        int id, rlogic;
        ArrayList members = new ArrayList();
        String range;
    }

    MoleculeGraph graph() {
        return root;
    }

    public Molecule getRoot() {
        return root;
    }

    public void setRoot(Molecule m) {
        root = m;
    }

    private Rgroup rg(int idx) {
        return (Rgroup) rgroups.get(idx);
    }

    /** Adds a member to the R-group with the id, which is appended when new. */
    public void addRgroup(int id, Molecule member) {
        int idx = findRgroupIndex(id);
        if (idx < 0) {
            Rgroup g = new Rgroup();
            g.id = id;
            rgroups.add(g);
            idx = rgroups.size() - 1;
        }
        rg(idx).members.add(member);
    }

    /** The index of the R-group with the id, or -1. */
    public int findRgroupIndex(int id) {
        for (int i = 0; i < rgroups.size(); i++) {
            if (rg(i).id == id) {
                return i;
            }
        }
        return -1;
    }

    public int getRgroupCount() {
        return rgroups.size();
    }

    public int getRgroupId(int idx) {
        return rg(idx).id;
    }

    public int getRgroupMemberCount(int idx) {
        return rg(idx).members.size();
    }

    public Molecule getRgroupMember(int idx, int j) {
        return (Molecule) rg(idx).members.get(j);
    }

    public int getRlogic(int idx) {
        return rg(idx).rlogic;
    }

    public void setRlogic(int idx, int logic) {
        rg(idx).rlogic = logic;
    }

    public String getRlogicRange(int idx) {
        return rg(idx).range;
    }

    public void setRlogicRange(int idx, String range) {
        rg(idx).range = range;
    }

    /** Clears the root in place and drops the R-groups. */
    public void clearForImport(String format) {
        root.clearForImport(format);
        rgroups.clear();
    }

    public boolean isEmpty() {
        return root.isEmpty() && rgroups.isEmpty();
    }

    public void revalidateCoordDependentProps() {
        root.revalidateCoordDependentProps();
    }
}
